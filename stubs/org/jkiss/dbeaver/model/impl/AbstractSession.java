/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractSession implements DBCSession {
    private final DBRProgressMonitor monitor;

    protected AbstractSession(DBRProgressMonitor monitor, DBCExecutionPurpose purpose, String taskTitle) {
        this.monitor = monitor;
    }

    @Override
    public DBRProgressMonitor getProgressMonitor() {
        return monitor;
    }

    /**
     * The host's query manager is told of every statement; the stand-in's handler only logs.
     */
    @Override
    public boolean isLoggingEnabled() {
        return true;
    }

    @Override
    public void close() {
    }
}
