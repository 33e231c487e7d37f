/*
 * Stand-in for the Liferay portal host's module framework: an Apache Felix framework, found by
 * ServiceLoader as the portal finds its own, so that SystemBundleUtil, service snapshots and
 * service trackers work on a real OSGi service registry.
 */
package portal.standin;

import com.liferay.portal.module.framework.ModuleFramework;

import java.nio.file.Files;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class FelixModuleFramework implements ModuleFramework {

	@Override
	public Framework createFramework() {
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized Framework getFramework() {
		if (_framework == null) {
			try {
				_framework = new Felix(
					Map.of(
						Constants.FRAMEWORK_STORAGE,
						Files.createTempDirectory(
							"felix"
						).toString(),
						Constants.FRAMEWORK_STORAGE_CLEAN,
						Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));

				_framework.start();
			}
			catch (Exception exception) {
				throw new IllegalStateException(exception);
			}
		}

		return _framework;
	}

	@Override
	public void initFramework() {
		getFramework();
	}

	@Override
	public void registerContext(Object context) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void startFramework() {
		getFramework();
	}

	@Override
	public void stopFramework(long timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void unregisterContext(Object context) {
		throw new UnsupportedOperationException();
	}

	private Framework _framework;

}
