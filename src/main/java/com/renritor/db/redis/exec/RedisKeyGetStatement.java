/*
 * Reads the value of one Redis key into a result set chosen by the key's type. The constructor
 * resolves that type. executeStatement selects the key's database and then either fetches a string
 * value at once or hands the key name to a cursor or list result set that reads later.
 * openResultSet returns the instance built by the last execute, so execute must come first. When
 * session logging is on, query-manager begin and end events wrap each execution.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyType;

import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;

import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.commands.StringCommands;

/**
 * Redis "get value of object" command statement
 */
public class RedisKeyGetStatement extends RedisBaseStatement {

    private final RedisKeyType keyType;
    private final RedisKey key;
    /**
     * Set only by a successful executeStatement; every later openResultSet call returns this same
     * object.
     */
    private RedisBaseResultSet resultSet;

    public RedisKeyGetStatement(RedisSession session, RedisKey key, long firstRow, long maxRows) {
        // The SQL-like text only labels the statement, since execution works from key. firstRow
        // and maxRows go to the base class.
        super(session, "SELECT * FROM " + key, firstRow, maxRows);
        this.key = key;
        // The type is resolved once, at construction, through the session's progress monitor, so
        // it stays fixed for this statement.
        this.keyType = key.getKeyType(getSession().getProgressMonitor());
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        // The DML form of the name is what gets passed to the Redis commands.
        String keyName = key.getFullyQualifiedName(DBPEvaluationContext.DML);
        try {
            try {
                // Switch to the key's own logical database before reading, so the GET targets the
                // right one. A failure here goes through handleExecuteError too.
                RedisUtils.selectCurDatabase(getSession(), key.getDatabase());
                Object keyValue;
                switch (keyType) {
                    case string: {
                        boolean isJson = false;
                        try {
                            if (getSession().supportsCommands(JedisCommands.class)) {
                                keyValue = getSession().getCommands(StringCommands.class).get(keyName);
                            } else {
                                keyValue = getSession().getCommands(StringCommands.class).get(keyName);
                            }
                        } catch (Exception e) {
                            // Only messages starting with WRONGTYPE trigger the retry. If JSON.GET
                            // also fails, the original exception is rethrown, not the retry's.
                            if (e.getMessage() != null && e.getMessage().startsWith("WRONGTYPE")) {
                                // Seems like a JSON field (WRONGTYPE Operation against a key holding the wrong kind of value)
                                // Let's try with JSON.GET
                                try {
                                    keyValue = RedisCommandStatement.executeCommand(getSession().getJedisClient(), "JSON.GET", keyName);
                                    isJson = true;
                                } catch (Throwable e2) {
                                    throw e;
                                }
                            } else {
                                throw e;
                            }
                        }
                        // The value is wrapped with the statement's offset and flagged as JSON
                        // when it came from JSON.GET.
                        resultSet = new RedisResultSetSimple(this, keyValue, offset);
                        if (isJson) {
                            ((RedisResultSetSimple) resultSet).setJson(true);
                        }
                        break;
                    }
                    case hash:
                    case set:
                    case zset:
                        // No data is read here: hash, set and zset get a cursor result set that
                        // holds only the key name and type.
                        resultSet = new RedisResultSetCursor(this, keyName, keyType);
                        break;
                    case list:
                        resultSet = new RedisResultSetList(this, keyName);
                        break;
                    default:
                        // This failure also passes through handleExecuteError like any other.
                        throw new DBCException("Unsupported key type: " + keyType);
                }
                return true;
            } catch (Throwable e) {
                throw handleExecuteError(e);
            }
        } finally {
            if (getSession().isLoggingEnabled()) {
                // Because this runs in finally, the end event is logged on failure too, with -1
                // rows and executeError.
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }
    }


    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        if (resultSet == null) {
            throw new DBCException("Can't open Redis key result set before execute");
        }
        return resultSet;
    }

}
