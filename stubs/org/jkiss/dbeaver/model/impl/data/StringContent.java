/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.data;

import org.jkiss.dbeaver.model.exec.DBCExecutionContext;

public class StringContent {
    private final String data;

    public StringContent(DBCExecutionContext executionContext, String data) {
        this.data = data;
    }

    public String getContentType() {
        return "text/plain";
    }

    @Override
    public String toString() {
        return data;
    }
}
