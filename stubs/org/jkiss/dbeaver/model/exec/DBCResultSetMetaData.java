/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import java.util.List;

public interface DBCResultSetMetaData {
    List<? extends DBCAttributeMetaData> getAttributes();
}
