/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.struct.DBSDataContainer;

public class AbstractExecutionSource implements DBCExecutionSource {
    public AbstractExecutionSource(DBSDataContainer dataContainer, DBCExecutionContext executionContext, Object descriptor) {
    }
}
