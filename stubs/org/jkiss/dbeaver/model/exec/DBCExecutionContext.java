/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface DBCExecutionContext {
    DBPDataSource getDataSource();

    DBCSession openSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String task);

    void checkContextAlive(DBRProgressMonitor monitor) throws DBException;

    boolean isConnected();

    void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException;

    DBCExecutionContextDefaults getContextDefaults();

    void close();
}
