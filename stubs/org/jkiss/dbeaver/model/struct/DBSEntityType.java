/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.struct;

import org.jkiss.dbeaver.model.DBIcon;

public class DBSEntityType {
    private final String id;
    private final String name;

    public DBSEntityType(String id, String name, DBIcon icon, boolean physical) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
