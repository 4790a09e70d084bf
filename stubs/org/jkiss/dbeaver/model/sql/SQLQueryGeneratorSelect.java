/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.sql;

import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public interface SQLQueryGeneratorSelect {
    void createSelectStatement(DBRProgressMonitor monitor, StringBuilder sql);
}
