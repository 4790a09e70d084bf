/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.connection;

public enum DBPDriverConfigurationType {
    MANUAL, URL
}
