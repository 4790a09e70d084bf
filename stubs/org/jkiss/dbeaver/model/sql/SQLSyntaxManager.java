/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.preferences.DBPPreferenceStore;

/**
 * The host's syntax settings; the stand-in's tokenizing rules need nothing from them.
 */
public class SQLSyntaxManager {
    public void init(SQLDialect dialect, DBPPreferenceStore preferenceStore) {
    }
}
