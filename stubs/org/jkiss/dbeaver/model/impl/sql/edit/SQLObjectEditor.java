/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.sql.edit;

import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;

/**
 * The host's object editor: creating or deleting an object queues a command, and saving the
 * command context runs the persist actions that the editor gives for it.
 */
public abstract class SQLObjectEditor<OBJECT extends DBSObject, CONTAINER extends DBSObject> {
    public static final long FEATURE_SAVE_IMMEDIATELY = 1;

    public abstract boolean canCreateObject(Object container);

    public abstract boolean canDeleteObject(OBJECT object);

    protected abstract OBJECT createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, Object container, Object copyFrom, Map<String, Object> options) throws DBException;

    public abstract DBSObjectCache<? extends DBSObject, OBJECT> getObjectsCache(OBJECT object);

    protected abstract void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) throws DBException;

    protected abstract void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) throws DBException;

    public OBJECT createNewObject(DBRProgressMonitor monitor, DBECommandContext commandContext, Object container, Object copyFrom, Map<String, Object> options) throws DBException {
        if (!canCreateObject(container)) {
            throw new DBException("Can't create object in " + container);
        }
        OBJECT object = createDatabaseObject(monitor, commandContext, container, copyFrom, options);
        // In this stub the object reaches its cache only in afterSave, once the command context is
        // saved; the host's editor puts a new object into the cache as soon as its create command
        // is added, and takes a deleted one out as soon as its delete command is added.
        commandContext.addCommand(new ObjectCreateCommand(object));
        return object;
    }

    public void deleteObject(DBECommandContext commandContext, OBJECT object, Map<String, Object> options) throws DBException {
        if (!canDeleteObject(object)) {
            throw new DBException("Can't delete " + object);
        }
        commandContext.addCommand(new ObjectDeleteCommand(object));
    }

    public abstract class ObjectCommand implements DBECommandContext.Command {
        private final OBJECT object;

        ObjectCommand(OBJECT object) {
            this.object = object;
        }

        @Override
        public OBJECT getObject() {
            return object;
        }
    }

    public class ObjectCreateCommand extends ObjectCommand {
        ObjectCreateCommand(OBJECT object) {
            super(object);
        }

        @Override
        public void addPersistActions(DBRProgressMonitor monitor, DBCExecutionContext context, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectCreateActions(monitor, context, actions, this, options);
        }

        @Override
        public void afterSave() {
            DBSObjectCache<? extends DBSObject, OBJECT> cache = getObjectsCache(getObject());
            if (cache != null) {
                cache.cacheObject(getObject());
            }
        }
    }

    public class ObjectDeleteCommand extends ObjectCommand {
        ObjectDeleteCommand(OBJECT object) {
            super(object);
        }

        @Override
        public void addPersistActions(DBRProgressMonitor monitor, DBCExecutionContext context, List<DBEPersistAction> actions, Map<String, Object> options) throws DBException {
            addObjectDeleteActions(monitor, context, actions, this, options);
        }

        @Override
        public void afterSave() {
            DBSObjectCache<? extends DBSObject, OBJECT> cache = getObjectsCache(getObject());
            if (cache != null) {
                cache.removeObject(getObject());
            }
        }
    }
}
