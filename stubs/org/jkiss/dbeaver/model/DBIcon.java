/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

public class DBIcon {
    public static final DBIcon TREE_DATA_TYPE = new DBIcon();
}
