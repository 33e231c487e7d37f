/*
 * Admin helpers that run raw SQL from the "sql" action parameter on a connection from
 * LiferayConnection and report the outcome to the render phase. The input is split into
 * statements, each statement runs on its own, and any error text is collected rather than thrown.
 * Query results go out as request attributes and the error text as a render parameter. After write
 * statements every portal cache is cleared.
 */
package as.asac.asacutils.web.utils;

import as.asac.asacutils.web.util.AdminDataBaseUtil;
import as.asac.asacutils.web.util.LiferayConnection;

import com.liferay.portal.kernel.cache.CacheRegistryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class DataBaseUtils {

    private static Log log = LogFactoryUtil.getLog(DataBaseUtils.class);

    /**
     * Runs each statement as a query. The columns and rows of the last one that succeeds are
     * exposed as "columns" and "values", and the sql is echoed back. An empty sql does nothing and
     * sets no render parameters.
     */
    public static void query(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

        // Params
        String sql = ParamUtil.getString(actionRequest, "sql", "");

        String sqlException = "";

        if (Validator.isNotNull(sql)) {

            Connection con = LiferayConnection.getConnection();

            Statement st = null;
            ResultSet rs = null;
            List<String> columns = null;
            List<Object[]> values = null;
            try {

                st = con.createStatement();

                // Statements are split only on a semicolon followed by a newline. For example,
                // "select 1;\nselect 2" gives two statements, while "select 1; select 2" on one
                // line stays a single statement.
                String[] query = StringUtil.split(sql, ";\n");

                for (int i = 0; i < query.length; i++) {
                    try {
                        // Each success overwrites columns and values, so earlier result sets are
                        // not kept. A failure appends its text to sqlException, and the loop moves
                        // on to the next statement.
                        rs = st.executeQuery(query[i]);
                        columns = AdminDataBaseUtil.getColumns(rs);
                        values = AdminDataBaseUtil.getValues(rs);
                    } catch (Exception e) {
                        sqlException += e.toString() + "\n";
                    }
                }
            } catch (Exception e) {
                sqlException += e.toString() + "\n";
            } finally {
                // Runs whether or not the statements succeed, so the attributes are set even when
                // they stay null because no query succeeded.
                AdminDataBaseUtil.closeConnection(con, st);

                actionRequest.setAttribute("columns", columns);
                actionRequest.setAttribute("values", values);
            }

            actionResponse.setRenderParameter("sqlException", sqlException);
            actionResponse.setRenderParameter("tabs", "tabs-database");
            actionResponse.setRenderParameter("sql", sql);

        }
    }

    /**
     * Executes each statement as a write, gathers any errors, and then clears the portal caches.
     * Unlike query, it does not echo the sql back.
     */
    public static void update(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException, SystemException {

        // Params
        String sql = ParamUtil.getString(actionRequest, "sql", "");

        String sqlException = "";

        if (Validator.isNotNull(sql)) {

            Connection con = LiferayConnection.getConnection();

            Statement st = null;
            try {
                st = con.createStatement();

                String[] query = StringUtil.split(sql, ";\n");

                for (int i = 0; i < query.length; i++) {
                    try {
                        st.execute(query[i]);
                    } catch (Exception e) {
                        sqlException += e.toString() + "\n";
                    }
                }
            } catch (Exception e) {
                sqlException += e.toString() + "\n";
            } finally {
                // Direct SQL bypasses the portal's persistence layer. Clearing the caches in the
                // finally block makes later reads load the changed rows, even when some statements
                // failed.
                CacheRegistryUtil.clear();
                AdminDataBaseUtil.closeConnection(con, st);
            }

            actionResponse.setRenderParameter("sqlException", sqlException);
            actionResponse.setRenderParameter("tabs", "tabs-database");

        }
    }

    /**
     * Drops newline, carriage return and tab characters and keeps every other character. Example:
     * "a\tb\n" becomes "ab".
     */
    private static String removeFormattingCharacters(String toBeEscaped) {
        StringBuffer escapedBuffer = new StringBuffer();
        for (int i = 0; i < toBeEscaped.length(); i++) {
            if (toBeEscaped.charAt(i) != '\n' && toBeEscaped.charAt(i) != '\r' && toBeEscaped.charAt(i) != '\t') {
                escapedBuffer.append(toBeEscaped.charAt(i));
            }
        }
        return escapedBuffer.toString();
    }

    /**
     * Delegates the table listing to AdminDataBaseUtil.showTables.
     */
    public static List<String> getTables() {
        return AdminDataBaseUtil.showTables();
    }

}
