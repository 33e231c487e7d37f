/*
 * Stand-in for the Liferay portal host's internal Log4j configuration class, which the portal's
 * Log4JUtil calls and which no served package holds: it sets levels on log4j-core's loggers and
 * maps a Log4j priority to a java.util.logging level.
 */
package com.liferay.portal.log4j.internal;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public class Log4jConfigUtil {

	public static java.util.logging.Level getJDKLevel(String priority) {
		Level level = Level.toLevel(priority, Level.INFO);

		if (level == Level.OFF) {
			return java.util.logging.Level.OFF;
		}
		else if (level.isMoreSpecificThan(Level.ERROR)) {
			return java.util.logging.Level.SEVERE;
		}
		else if (level == Level.WARN) {
			return java.util.logging.Level.WARNING;
		}
		else if (level == Level.INFO) {
			return java.util.logging.Level.INFO;
		}
		else if (level == Level.DEBUG) {
			return java.util.logging.Level.FINE;
		}

		return java.util.logging.Level.FINEST;
	}

	public static void setLevel(String name, String priority) {
		Configurator.setLevel(name, Level.toLevel(priority));
	}

}
