/*
 * Counts the elements of one Redis key, choosing the counting command by key type, and keeps the
 * count in keySize. openResultSet wraps that number in a single-value result set, so
 * executeStatement must run first. Counting needs the session to support JedisCommands.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisKeyType;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;

import redis.clients.jedis.commands.JedisCommands;

/**
 * Redis "get size of object" command statement
 */
public class RedisKeySizeStatement extends RedisBaseStatement {

    private static final Log log = Log.getLog(RedisKeySizeStatement.class);

    private final RedisDatabase database;
    private final String keyName;
    private final RedisKeyType keyType;
    /**
     * Stays 0 until execute runs. It is also left unchanged for key types the switch does not
     * handle.
     */
    private long keySize;

    public RedisKeySizeStatement(RedisSession session, RedisDatabase database, String key, RedisKeyType keyType) {
        // The SQL-like text only labels the statement; keyName is what gets counted.
        super(session, "SELECT count(*) FROM " + key);
        this.database = database;
        this.keyName = key;
        this.keyType = keyType;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        try {
            try {
                // Counts in the key's own database, whatever the session's default database is.
                // Selected inside the try, so a failure here is also reported through
                // handleExecuteError and logged as ended.
                RedisUtils.selectCurDatabase(getSession(), database);
                // This check sits inside the try, so the error is routed through
                // handleExecuteError and still logged as ended.
                if (!getSession().supportsCommands(JedisCommands.class)) {
                    throw new DBCException("Key size commands not supported");
                }
                JedisCommands jedis = getSession().getCommands(JedisCommands.class);
                switch (keyType) {
                    case string:
                        // A string counts as one value, and no command is sent.
                        keySize = 1;
                        break;
                    case hash:
                        keySize = jedis.hlen(keyName);
                        break;
                    case set:
                        keySize = jedis.scard(keyName);
                        break;
                    case zset:
                        // ZCARD counts every member, also those scored +inf or -inf.
                        keySize = jedis.zcard(keyName);
                        break;
                    case list:
                        keySize = jedis.llen(keyName);
                        break;
                    default:
                        // Other types keep the previous keySize, and execution still returns true.
                        break;
                }
                return true;
            } catch (Throwable e) {
                throw handleExecuteError(e);
            }
        } finally {
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }

    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        // A new result set is built on each call from the current keySize and offset.
        return new RedisResultSetSimple(this, keySize, offset);
    }

    public long getKeySize() {
        return keySize;
    }
}
