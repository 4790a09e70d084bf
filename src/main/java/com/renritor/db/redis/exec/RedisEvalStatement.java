/*
 * Runs the query text as a Lua script with EVAL on the session's current database and keeps the
 * reply for openResultSet, bracketed by query-manager notifications when logging is on.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;

import java.util.List;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;

import redis.clients.jedis.commands.ScriptingKeyCommands;

public class RedisEvalStatement extends RedisBaseStatement {

    protected Object result;

    public RedisEvalStatement(RedisSession session, String query) {
        super(session, query);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }
        try {
            RedisUtils.selectCurDatabase(getSession());
            // Without scripting-key commands, the client's own eval is used instead, with
            // getClusterSampleKey as the only key and no arguments.
            if (getSession().supportsCommands(ScriptingKeyCommands.class)) {
                ScriptingKeyCommands jedis = getSession().getCommands(ScriptingKeyCommands.class);
                result = jedis.eval(getQueryString());
            } else {
                result = getSession().getJedisClient().eval(getQueryString(), List.of(getClusterSampleKey()), List.of());
            }

            // Any non-null script reply counts as a result.
            return result != null;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }

    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        // A null reply yields no result set; otherwise paging starts at the stored offset.
        if (result == null) {
            return null;
        }

        return new RedisResultSetSimple(this, result, offset);
    }

}
