/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.exec;

public class DBCStatistics {
    private String queryText;
    private long rowsFetched;

    public String getQueryText() {
        return queryText;
    }

    public void setQueryText(String queryText) {
        this.queryText = queryText;
    }

    public long getRowsFetched() {
        return rowsFetched;
    }

    public void addRowsFetched(long rows) {
        rowsFetched += rows;
    }
}
