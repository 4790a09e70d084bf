/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.model.struct.DBSAttributeBase;

public interface DBCAttributeMetaData extends DBSAttributeBase {
    Object getSource();

    String getLabel();

    String getEntityName();

    boolean isReadOnly();

    DBCEntityMetaData getEntityMetaData();
}
