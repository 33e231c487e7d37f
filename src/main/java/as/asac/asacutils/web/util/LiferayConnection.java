/*
 * Opens and closes portal database connections through DataAccess, wrapping the checked
 * SQLException from opening in an unchecked SystemException.
 */
package as.asac.asacutils.web.util;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections to the portal database, taken from the portal's own datasource.
 */
public class LiferayConnection {

	/**
	 * Each call opens a new connection that nothing here tracks, so the caller must close it, for
	 * example through closeConnection.
	 */
	public static Connection getConnection() {
		try {
			return DataAccess.getConnection();
		}
		catch (SQLException sqlException) {
			throw new SystemException(sqlException);
		}
	}

	public static void closeConnection(Connection con) throws SQLException {
		DataAccess.cleanUp(con);
	}

}
