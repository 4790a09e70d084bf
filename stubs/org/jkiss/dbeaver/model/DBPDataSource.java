/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.sql.SQLDialect;

public interface DBPDataSource {
    DBPDataSourceContainer getContainer();

    SQLDialect getSQLDialect();

    DBPDataSourceInfo getInfo();

    Object getDataSourceFeature(String featureId);

    void initialize(DBRProgressMonitor monitor) throws DBException;

    DBCExecutionContext getDefaultContext();

    DBCExecutionContext openIsolatedContext(DBRProgressMonitor monitor, String purpose, DBCExecutionContext initFrom) throws DBException;

    void shutdown(DBRProgressMonitor monitor);
}
