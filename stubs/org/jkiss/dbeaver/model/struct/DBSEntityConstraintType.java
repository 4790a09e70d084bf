/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.struct;

public enum DBSEntityConstraintType {
    UNIQUE_KEY
}
