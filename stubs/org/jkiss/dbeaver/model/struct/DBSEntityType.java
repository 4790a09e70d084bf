/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBIcon;

public class DBSEntityType {
    public DBSEntityType(String id, String name, DBIcon icon, boolean physical) {
    }
}
