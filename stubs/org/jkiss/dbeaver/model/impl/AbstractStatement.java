/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;

public abstract class AbstractStatement<SESSION extends DBCSession> implements DBCStatement {
    protected final SESSION session;

    protected AbstractStatement(SESSION session) {
        this.session = session;
    }

    public SESSION getSession() {
        return session;
    }

    @Override
    public void close() {
    }
}
