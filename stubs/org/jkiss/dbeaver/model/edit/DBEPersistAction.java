/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCSession;

public interface DBEPersistAction {
    String getScript();

    void afterExecute(DBCSession session, Throwable error) throws DBCException;
}
