/*
 * Writes or deletes one element of a Redis key. The command depends on the key type and on whether
 * value is null, where null means delete. makeQuery builds readable command text from the same
 * fields, and setName and setValue rebuild it so the text matches what execution will do; oldValue
 * never appears in that text. executeStatement selects the key's database, then uses JedisCommands
 * when the session supports it and per-type command interfaces otherwise. No result set is
 * produced.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyType;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.commands.HashCommands;
import redis.clients.jedis.commands.JedisCommands;
import redis.clients.jedis.commands.KeyCommands;
import redis.clients.jedis.commands.ListCommands;
import redis.clients.jedis.commands.SetCommands;
import redis.clients.jedis.commands.SortedSetCommands;
import redis.clients.jedis.commands.StringCommands;

/**
 * Redis set command statement
 */
public class RedisKeySetStatement extends RedisBaseStatement {

    private static final Log log = Log.getLog(RedisKeySetStatement.class);

    /**
     * The meaning of name depends on the key type: hash field, set or zset member to remove, zset
     * score when adding (parsed as double), list index when setting (parsed as int), or list
     * element to remove.
     */
    private final RedisKeyType keyType;
    private final RedisKey key;
    private String name;
    private Object value;
    /**
     * Previous zset member. Only the JedisCommands path reads it, to remove the old member before
     * adding the new one.
     */
    private Object oldValue;

    public RedisKeySetStatement(RedisSession session, RedisKey key, RedisKeyType keyType, String name, Object value) {
        // Execution reads the fields rather than this text, which is rebuilt by each setter.
        super(session, makeQuery(key, keyType, name, value));
        this.key = key;
        this.keyType = keyType;
        this.name = name;
        this.value = value;
    }

    public RedisKeyType getKeyType() {
        return keyType;
    }

    private static String makeQuery(RedisKey key, RedisKeyType keyType, String name, Object value) {
        // With a null value the text is a delete. For example, hash key k with name f gives "HDEL
        // k f", and string key k gives "DEL k", since string keys carry no element name.
        if (value == null) {
            String delCommand;
            switch (keyType) {
                case hash: delCommand = "HDEL"; break;
                case set: delCommand = "SREM"; break;
                case zset: delCommand = "ZREM"; break;
                case list: delCommand = "LREM"; break;
                default: delCommand = "DEL"; break;
            }
            return delCommand + " " + key.getFullyQualifiedName(DBPEvaluationContext.DDL) +
                    (keyType == RedisKeyType.string ? "" : " " + name);
        } else {
            String setCommand;
            switch (keyType) {
                case hash: setCommand = "HSET"; break;
                case set: setCommand = "SADD"; break;
                case zset: setCommand = "ZADD"; break;
                case list: setCommand = "LSET"; break;
                default: setCommand = "SET"; break;
            }
            // For example, zset key k with name "2.5" and value "b" gives "ZADD k 2.5 b". The
            // value is shown in UI display format, so the text may differ from the raw string
            // actually written.
            return setCommand + " " + key.getFullyQualifiedName(DBPEvaluationContext.DDL) +
                (keyType == RedisKeyType.string ? "" : " " + name) +
                " " + DBValueFormatting.getDefaultValueDisplayString(value, DBDDisplayFormat.UI);
        }
    }

    public void setName(String name) {
        this.name = name;
        // Rebuilt so the logged command follows the new name. setValue does the same for a new
        // value.
        setQuery(makeQuery(key, keyType, name, value));
    }

    public void setValue(Object value) {
        this.value = value;
        setQuery(makeQuery(key, keyType, name, value));
    }

    public void setOldValue(Object value) {
        this.oldValue = value;
    }

    @Override
    public boolean executeStatement() throws DBCException {
        if (getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleStatementExecuteBegin(this);
        }

        String keyName = key.getFullyQualifiedName(DBPEvaluationContext.DML);
        try {
            try {
                // Switch to the key's database first, so writes land in the logical database the
                // key belongs to. A failure here goes through handleExecuteError too.
                RedisUtils.selectCurDatabase(getSession(), key.getDatabase());
                // Only the write branches use strValue; the delete branches go by name.
                String strValue = CommonUtils.toString(value);
                // The combined interface is preferred when the session offers it. Otherwise each
                // type's own command interface is fetched from the statement.
                if (getSession().supportsCommands(JedisCommands.class)) {
                    JedisCommands jedis = getCommands(JedisCommands.class);
                    switch (keyType) {
                        case hash:
                            if (value == null) {
                                jedis.hdel(keyName, name);
                            } else {
                                jedis.hset(keyName, name, strValue);
                            }
                            break;
                        case set:
                            if (value == null) {
                                jedis.srem(keyName, name);
                            } else {
                                // Adding takes the member from value, while removal above takes it
                                // from name.
                                jedis.sadd(keyName, strValue);
                            }
                            break;
                        case zset:
                            // For example, name "2.5", value "b" and oldValue "a" give ZREM a,
                            // then ZADD with score 2.5 for b. Without oldValue, the value (or the
                            // name when deleting) is removed first, so re-adding an existing
                            // member just resets its score.
                            if (oldValue != null) {
                                // Remove the old member before adding the updated one
                                jedis.zrem(keyName, CommonUtils.toString(oldValue));
                            } else {
                                jedis.zrem(keyName, value == null ? name : strValue);
                            }
                            if (value != null) {
                                // name is parsed as a double to give the score.
                                jedis.zadd(keyName, CommonUtils.toDouble(name), strValue);
                            }
                            break;
                        case list:
                            if (value == null) {
                                // A count of 1 removes only the first element equal to name,
                                // searching from the head.
                                jedis.lrem(keyName, 1, name);
                            } else {
                                // name is parsed as an int index. Redis counts negative indexes
                                // from the tail and fails LSET for an index out of range.
                                jedis.lset(keyName, CommonUtils.toInt(name), strValue);
                            }
                            break;
                        case string:
                            if (value == null) {
                                jedis.del(keyName);
                            } else {
                                jedis.set(keyName, strValue);
                            }
                            break;
                        default:
                            throw new DBCException("Unsupported key type: " + keyType);
                    }
                } else {
                    // In this path zset ignores oldValue: a delete removes name, and a write only
                    // adds value with the score parsed from name.
                    switch (keyType) {
                        case hash:
                            if (value == null) {
                                getCommands(HashCommands.class).hdel(keyName, name);
                            } else {
                                getCommands(HashCommands.class).hset(keyName, name, strValue);
                            }
                            break;
                        case set:
                            if (value == null) {
                                getCommands(SetCommands.class).srem(keyName, name);
                            } else {
                                getCommands(SetCommands.class).sadd(keyName, strValue);
                            }
                            break;
                        case zset:
                            if (value == null) {
                                getCommands(SortedSetCommands.class).zrem(keyName, name);
                            } else {
                                getCommands(SortedSetCommands.class).zadd(keyName, CommonUtils.toDouble(name), strValue);
                            }
                            break;
                        case list:
                            if (value == null) {
                                getCommands(ListCommands.class).lrem(keyName, 1, name);
                            } else {
                                getCommands(ListCommands.class).lset(keyName, CommonUtils.toInt(name), strValue);
                            }
                            break;
                        case string:
                            if (value == null) {
                                // Deleting a string key uses the generic key-level DEL rather than
                                // a string command.
                                getCommands(KeyCommands.class).del(keyName);
                            } else {
                                getCommands(StringCommands.class).set(keyName, strValue);
                            }
                            break;
                        default:
                            throw new DBCException("Unsupported key type: " + keyType);
                    }
                }
            } catch (Throwable e) {
                // Any failure, including the database switch and unsupported types, is reported
                // through handleExecuteError.
                throw handleExecuteError(e);
            }
        } finally {
            // This runs in finally, so the end event is logged whether the write succeeded or not.
            if (getSession().isLoggingEnabled()) {
                QMUtils.getDefaultHandler().handleStatementExecuteEnd(this, -1, executeError);
            }
        }

        // No result set
        return false;
    }

    @Override
    public RedisBaseResultSet openResultSet() throws DBCException {
        // A write statement has no rows, so opening a result set always fails.
        throw new DBCException("No result set");
    }

}
