package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;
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

    private final String keyName;
    private final RedisKeyType keyType;
    private long keySize;

    public RedisKeySizeStatement(RedisSession session, String key, RedisKeyType keyType) {
        // The query text is only for display. keyName is used as given, with no qualification.
        super(session, "SELECT count(*) FROM " + key);
        this.keyName = key;
        this.keyType = keyType;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        // Uses the session's current database, not a database taken from the key.
        RedisUtils.selectCurDatabase(getSession());

        try {
            try {
                // Without JedisCommands the count cannot run. The failure goes through
                // handleExecuteError like any other.
                if (!getSession().supportsCommands(JedisCommands.class)) {
                    throw new DBCException("Key size commands not supported");
                }
                JedisCommands jedis = getSession().getCommands(JedisCommands.class);
                switch (keyType) {
                    case string:
                        // A string key counts as a single value.
                        keySize = 1;
                        break;
                    case hash:
                        keySize = jedis.hlen(keyName);
                        break;
                    case set:
                        keySize = jedis.scard(keyName);
                        break;
                    case zset:
                        // The range -MAX_VALUE..MAX_VALUE counts every member with a finite score.
                        // Members scored +inf or -inf are left out.
                        keySize = jedis.zcount(keyName, -Double.MAX_VALUE, Double.MAX_VALUE);
                        break;
                    case list:
                        keySize = jedis.llen(keyName);
                        break;
                    default:
                        // Other types leave keySize at its previous value (0 if never set) and
                        // still report success.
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
        // A single-value result holding keySize, which is meaningful only after executeStatement.
        return new RedisResultSetSimple(this, keySize, offset);
    }

    public long getKeySize() {
        return keySize;
    }
}
