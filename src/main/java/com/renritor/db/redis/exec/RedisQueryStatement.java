/*
 * Runs the statement text as a Lua script via EVAL on the session's current database and keeps the
 * reply. openResultSet exposes that reply as a single-value result set, or returns null when there
 * was none.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;

import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;

import redis.clients.jedis.commands.ScriptingKeyCommands;

/**
 * Redis query statement
 * Executes Lua scripts using EVAL command
 */
public class RedisQueryStatement extends RedisBaseStatement {

    protected Object result;

    public RedisQueryStatement(RedisSession session, String query) {
        super(session, query, 0, 0);
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        try {
            // The current database is selected here, not a particular key's database.
            RedisUtils.selectCurDatabase(getSession());

            if (!getSession().supportsCommands(ScriptingKeyCommands.class)) {
                throw new DBCException("Eval command not supported");
            }
            ScriptingKeyCommands jedis = getSession().getCommands(ScriptingKeyCommands.class);
            // The script is sent with no keys and no arguments.
            result = jedis.eval(getQueryString());
            // A null reply counts as no result, and openResultSet then returns null instead of
            // throwing.
            return result != null;
        } catch (Throwable e) {
            throw handleExecuteError(e);
        } finally {
            if (getSession().isLoggingEnabled()) {
                // This runs in finally, so failures are logged as ended with executeError.
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }

    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        if (result == null) {
            return null;
        } else {
            return new RedisResultSetSimple(this, result, offset);
        }
    }

}
