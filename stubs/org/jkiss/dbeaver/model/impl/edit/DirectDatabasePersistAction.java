/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.edit;

import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

/**
 * An action that runs no script: its work is done in afterExecute, and its script is only shown.
 */
public class DirectDatabasePersistAction implements DBEPersistAction {
    private final String title;

    public DirectDatabasePersistAction(String title) {
        this.title = title;
    }

    @Override
    public String getScript() {
        return title;
    }

    @Override
    public void afterExecute(DBCSession session, Throwable error) throws DBCException {
    }
}
