/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql;

public interface SQLDialect {
    String getDialectId();

    String getDialectName();

    String[] getDDLKeywords();

    String[] getScriptDelimiters();
}
