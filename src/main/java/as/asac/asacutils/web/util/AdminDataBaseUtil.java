/*
 * Reads database metadata through plain JDBC. showTables lists table names with SHOW TABLES, and
 * showColumns lists a table's column names with SHOW COLUMNS. Each method opens a connection from
 * LiferayConnection and runs every statement obtained by splitting its SQL on semicolon-newline.
 * getValues turns each result into rows of strings, and the method keeps the first column of each
 * row. Errors are logged at debug level or swallowed, so callers get an empty or partial list
 * rather than an exception. closeConnection runs in a finally block to close the statement and
 * pass the connection to LiferayConnection.closeConnection.
 */
package as.asac.asacutils.web.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AdminDataBaseUtil {
	private static Log log = LogFactoryUtil.getLog(AdminDataBaseUtil.class);

	/**
	 * Names come from the metadata, so this works on a result with no rows and does not move the
	 * cursor.
	 */
	public static List<String> getColumns(ResultSet rs) throws SQLException {
		List<String> columns = new ArrayList<String>();

		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();

		String columnsString = "";
		for (int j = 1; j <= numberOfColumns; j++) {
			if (j > 1) {
				columnsString += ",  ";
			}
			String columnName = rsmd.getColumnName(j);
			columnsString += columnName;
			columns.add(columnName);
		}
		log.debug(columnsString);

		return columns;
	}

	/**
	 * Consumes the result set, leaving the cursor past the last row. Every value is read with
	 * getString, so numbers arrive in string form and SQL NULL arrives as null.
	 */
	public static List<Object[]> getValues(ResultSet rs) throws SQLException {
		List<Object[]> values = new ArrayList<Object[]>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		String valuesString = "";
		while (rs.next()) {
			Object[] row = new Object[numberOfColumns];
			for (int j = 1; j <= numberOfColumns; j++) {

				if (j > 1) {
					valuesString += ",  ";
				}
				String columnValue = rs.getString(j);
				// JDBC columns are one-based and the array is zero-based, so for three columns the
				// values land in row[0] to row[2].
				row[j-1] = columnValue;
				valuesString += columnValue;
			}
			log.debug(valuesString);
			values.add(row);
			// The buffer is reset for each row so that each debug line shows a single row.
			valuesString = "";
		}
		return values;
	}
	
	public static List<String> showTables(){
		List<String> tables = new ArrayList<String>();
		String sql = "Show Tables;";
		String sqlException = "";
		if (Validator.isNotNull(sql)) {
			Connection con = LiferayConnection.getConnection();
			Statement st = null;
			List<Object[]> values = null;
			
			try {
				st = con.createStatement();
				// The SQL contains no semicolon-newline, so the split yields one statement.
				String[] query = StringUtil.split(sql, ";\n");

				for (int i = 0; i < query.length; i++) {
					try {
						ResultSet rs = st.executeQuery(query[i]);
						values = getValues(rs);
						for(Object[] value:values) {
							// SHOW TABLES returns the table name in the first column.
							tables.add((String)value[0]);
						}
					} catch (Exception e) {
						// A failing statement is logged and skipped, so any remaining statements
						// still run.
						log.debug(e);
						sqlException += e.toString() + "\n";
					}
				}
			} catch (Exception e) {
				sqlException += e.toString() + "\n";
				// The finally block still runs before this return, so the connection is closed.
				return tables;
			} finally {
				closeConnection(con, st);
			}
		}
		return tables;
	}
	
	public static List<String> showColumns(String table){
		List<String> columns = new ArrayList<String>();
		// the table name is put into the SQL as is, so only existing tables are accepted
		if (!showTables().contains(table)) {
			return columns;
		}
		String sql = "Show Columns FROM %s;";
		// For table users this gives "Show Columns FROM users;".
		sql = String.format(sql, table);
		String sqlException = "";
		if (Validator.isNotNull(sql)) {
			Connection con = LiferayConnection.getConnection();
			Statement st = null;
			List<Object[]> values = null;
			
			try {
				st = con.createStatement();
				String[] query = StringUtil.split(sql, ";\n");

				for (int i = 0; i < query.length; i++) {
					try {
						ResultSet rs = st.executeQuery(query[i]);
						values = getValues(rs);
						for(Object[] value:values) {
							// The first column of SHOW COLUMNS is the field name.
							columns.add((String)value[0]);
						}
					} catch (Exception e) {
						log.debug(e);
						sqlException += e.toString() + "\n";
					}
				}
			} catch (Exception e) {
				sqlException += e.toString() + "\n";
				return columns;
			} finally {
				closeConnection(con, st);
			}
		}
		return columns;
	}

	/**
	 * The null check covers a failed createStatement that left st null. An SQLException from
	 * st.close also skips LiferayConnection.closeConnection, because both calls share one try.
	 */
	public static void closeConnection(Connection con, Statement st) {
		try {
			if (Validator.isNotNull(st)) {
				st.close();
			}
			LiferayConnection.closeConnection(con);
		} catch (SQLException sqlException) {
			// nothing
		}

	}
}
