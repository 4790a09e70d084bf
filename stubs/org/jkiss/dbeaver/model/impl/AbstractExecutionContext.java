/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractExecutionContext<DATASOURCE extends DBPDataSource, OWNER> implements DBCExecutionContext {
    protected final DATASOURCE dataSource;

    protected AbstractExecutionContext(DATASOURCE dataSource, String purpose) {
        this.dataSource = dataSource;
    }

    @Override
    public DATASOURCE getDataSource() {
        return dataSource;
    }

    public abstract void connect(DBRProgressMonitor monitor) throws DBCException;

    /**
     * The host applies its bootstrap settings (auto-commit, initial queries) here; a Redis
     * connection has none, so the stand-in has nothing to do.
     */
    protected void initContextBootstrap(DBRProgressMonitor monitor, boolean autoCommit) {
    }

    protected void closeContext() {
    }
}
