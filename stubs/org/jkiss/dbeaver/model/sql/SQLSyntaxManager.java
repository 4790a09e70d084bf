/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

public class SQLSyntaxManager {
    private SQLDialect dialect;

    public void init(SQLDialect dialect, DBPPreferenceStore preferenceStore) {
        this.dialect = dialect;
    }

    public SQLDialect getDialect() {
        return dialect;
    }
}
