/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

public interface DBPNamedObject2 extends DBPNamedObject {
    void setName(String newName);
}
