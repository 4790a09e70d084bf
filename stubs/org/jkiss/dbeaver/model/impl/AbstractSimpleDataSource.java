/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.DBSObjectContainer;

/**
 * A data source with one main execution context and any isolated contexts opened beside it.
 */
public abstract class AbstractSimpleDataSource<EXEC extends DBCExecutionContext> implements DBPDataSource, DBSObjectContainer {
    private final DBPDataSourceContainer container;
    protected EXEC executionContext;
    private final List<DBCExecutionContext> allContexts = new ArrayList<>();

    protected AbstractSimpleDataSource(DBPDataSourceContainer container) {
        this.container = container;
    }

    @Override
    public DBPDataSourceContainer getContainer() {
        return container;
    }

    @Override
    public DBCExecutionContext getDefaultContext() {
        return executionContext;
    }

    public synchronized List<DBCExecutionContext> getAllContexts() {
        return new ArrayList<>(allContexts);
    }

    public synchronized void addExecutionContext(DBCExecutionContext context) {
        allContexts.add(context);
    }

    public synchronized void removeExecutionContext(DBCExecutionContext context) {
        allContexts.remove(context);
    }

    @Override
    public void shutdown(DBRProgressMonitor monitor) {
        for (DBCExecutionContext context : getAllContexts()) {
            context.close();
        }
    }

    @Override
    public String getName() {
        return container.getName();
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public DBSObject getParentObject() {
        return container;
    }

    @Override
    public DBPDataSource getDataSource() {
        return this;
    }

    @Override
    public boolean isPersisted() {
        return true;
    }
}
