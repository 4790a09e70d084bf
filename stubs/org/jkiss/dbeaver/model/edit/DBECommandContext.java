/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.edit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

/**
 * Queues the object editor's commands and runs their persist actions on save.
 */
public class DBECommandContext {

    public interface Command {
        DBSObject getObject();

        void addPersistActions(DBRProgressMonitor monitor, DBCExecutionContext context, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException;

        void afterSave();
    }

    private final List<Command> commands = new ArrayList<>();

    public void addCommand(Command command) {
        commands.add(command);
    }

    public void saveChanges(DBRProgressMonitor monitor, Map<String, Object> options) throws DBException {
        while (!commands.isEmpty()) {
            Command command = commands.get(0);
            DBCExecutionContext context = command.getObject().getDataSource().getDefaultContext();
            List<DBEPersistAction> actions = new ArrayList<>();
            command.addPersistActions(monitor, context, actions, options);
            // Unlike the host's command context, which runs each action's script and hands any
            // execution error to afterExecute, this stub runs no script and always passes null as
            // the error.
            try (DBCSession session = context.openSession(monitor, DBCExecutionPurpose.META, "Save changes")) {
                for (DBEPersistAction action : actions) {
                    action.afterExecute(session, null);
                }
            }
            commands.remove(0);
            command.afterSave();
        }
    }
}
