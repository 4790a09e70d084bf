/*
 * Common state and behaviour for Redis statements: the query text, paging offset and limit,
 * execution source and last execution error, plus a statement-open report to the query manager
 * when session logging is on. Subclasses execute the statement and build its results. They route
 * failures through handleExecuteError so the stored error can be passed to the execute-end
 * notification.
 */
package com.renritor.db.redis.exec;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionSource;
import org.jkiss.dbeaver.model.impl.AbstractStatement;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

import redis.clients.jedis.JedisPooled;

public abstract class RedisBaseStatement extends AbstractStatement<RedisSession> {

    private static final Log log = Log.getLog(RedisBaseStatement.class);

    protected String query;
    protected DBCExecutionSource source;
    protected Throwable executeError;
    protected long offset;
    protected long limit;
    /**
     * -1 means no update count is available, and nextResults resets the field to that value.
     */
    protected long updateCount = -1;

    protected RedisBaseStatement(RedisSession session, String query) {
        this(session, query, 0, 0);
    }

    protected RedisBaseStatement(RedisSession session, String query, long firstRow, long maxRows) {
        super(session);
        this.query = query;
        this.offset = firstRow;
        this.limit = maxRows;

        if (session.isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementOpen(this);
        }
    }

    public <T> T getCommands(Class<T> cmdClass) {
        return getSession().getCommands(cmdClass);
    }

    @Override
    public String getQueryString() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public DBCExecutionSource getStatementSource() {
        return source;
    }

    @Override
    public void setStatementSource(DBCExecutionSource source) {
        this.source = source;
    }

    @Override
    public long getUpdateRowCount() {
        return updateCount;
    }

    /**
     * A statement produces a single result, so there are never further results to move to.
     */
    @Override
    public boolean nextResults() {
        updateCount = -1;
        return false;
    }

    @Override
    public void setLimit(long offset, long limit) throws DBCException {
        this.offset = offset;
        this.limit = limit;
    }

    @Override
    public Throwable[] getStatementWarnings() throws DBCException {
        return null;
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException
    {
        // Cancellation closes the session's client when it is a JedisPooled; any other client type
        // raises an error instead.
        var jedisClient = getSession().getJedisClient();
        if (jedisClient instanceof JedisPooled jp) {
            jp.close();
        } else {
            throw new DBException("Redis command cancel not implemented");
        }
    }

    @Override
    public void setStatementTimeout(int timeout) throws DBCException {
    }

    @Override
    public void setResultsFetchSize(int fetchSize) throws DBCException {
    }

    public long getOffset() {
        return offset;
    }

    public long getLimit() {
        return limit;
    }

    /**
     * Stores the error first so subclasses can report it in their finally block, and wraps
     * anything that is not already a DBCException.
     */
    protected DBCException handleExecuteError(Throwable ex) {
        executeError = ex;
        if (ex instanceof DBCException) {
            return (DBCException)ex;
        } else {
            return new DBCException(ex, getSession().getExecutionContext());
        }
    }

    /**
     * Used by RedisEvalStatement as the single key when it falls back to the client's own eval;
     * subclasses can override it.
     */
    protected String getClusterSampleKey() {
        return "";
    }


}
