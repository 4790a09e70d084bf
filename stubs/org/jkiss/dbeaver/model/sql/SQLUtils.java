/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql;

public class SQLUtils {
    /**
     * Turns an SQL LIKE pattern into a glob: % becomes * and _ becomes ?.
     */
    public static String makeGlobFromSqlLikePattern(String pattern) {
        return pattern.replace('%', '*').replace('_', '?');
    }
}
