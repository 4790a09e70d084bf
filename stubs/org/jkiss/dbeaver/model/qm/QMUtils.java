/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.qm;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCStatement;

/**
 * The host's query manager records every statement for its query history; the stand-in writes
 * the same events to the debug log.
 */
public class QMUtils {
    private static final Handler DEFAULT_HANDLER = new Handler();

    public static Handler getDefaultHandler() {
        return DEFAULT_HANDLER;
    }

    public static class Handler {
        private static final Log log = Log.getLog(QMUtils.class);

        public void handleStatementOpen(DBCStatement statement) {
        }

        public void handleStatementExecuteBegin(DBCStatement statement) {
            log.debug("Execute: " + statement.getQueryString());
        }

        public void handleStatementExecuteEnd(DBCStatement statement, long rows, Throwable error) {
            if (error != null) {
                log.debug("Failed: " + statement.getQueryString() + ": " + error.getMessage());
            }
        }

        public void handleResultSetOpen(DBCResultSet resultSet) {
        }

        public void handleResultSetClose(DBCResultSet resultSet, long rowCount) {
        }
    }
}
