/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;

public class DBExecUtils {

    public interface ContextInitializer {
        void initContext(DBCExecutionContext context) throws DBException;
    }

    /**
     * Opens the context through the initializer; on failure the half-open context is closed and
     * the error is passed on.
     */
    public static void tryOpenContext(DBCExecutionContext context, ContextInitializer initializer) throws DBException {
        try {
            initializer.initContext(context);
        } catch (DBException | RuntimeException e) {
            context.close();
            throw e;
        }
    }

    /**
     * The host marks a container whose connection is being opened, so that its UI waits; there is
     * no UI here.
     */
    public static void startContextInitiation(DBPDataSourceContainer container) {
    }

    public static void finishContextInitiation(DBPDataSourceContainer container) {
    }
}
