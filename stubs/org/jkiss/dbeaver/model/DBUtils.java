/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

import java.util.Collection;
import java.util.Map;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;

public class DBUtils {

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBSObject object, String task) throws DBCException {
        return openMetaSession(monitor, object.getDataSource(), task);
    }

    public static DBCSession openMetaSession(DBRProgressMonitor monitor, DBPDataSource dataSource, String task) throws DBCException {
        DBCExecutionContext context = dataSource.getDefaultContext();
        if (context == null) {
            throw new DBCException("Data source is not connected");
        }
        return context.openSession(monitor, DBCExecutionPurpose.META, task);
    }

    /**
     * Ignores meta here and needs a non-null object; the host can pick a separate metadata context
     * when meta is true.
     */
    public static DBCExecutionContext getDefaultContext(DBSObject object, boolean meta) {
        return object.getDataSource().getDefaultContext();
    }

    public static <T extends DBPNamedObject> T findObject(Collection<T> objects, String name) {
        if (objects != null) {
            for (T object : objects) {
                if (object.getName().equals(name)) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * The host tells its navigator of new and selected objects; there is no navigator here.
     */
    public static void fireObjectAdd(DBSObject object, Map<String, Object> options) {
    }

    public static void fireObjectSelect(DBSObject object, boolean select, DBCExecutionContext context) {
    }
}
