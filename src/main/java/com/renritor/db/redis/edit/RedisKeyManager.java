/*
 * Editor that creates and deletes Redis keys from the object navigator, saving each change
 * immediately. Creation builds an in-memory key with a value. Its persist action later switches to
 * the key's database, writes the value with the Redis command that matches its type, then applies
 * any TTL. Deletion likewise selects the database and removes the key by name. Values with several
 * elements are typed as one string of space-separated tokens, split by splitValue and, for hashes
 * and sorted sets, paired into a map by splitMapValue.
 */
package com.renritor.db.redis.edit;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.exec.RedisSession;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyWithValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.edit.DBEPersistAction;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.impl.edit.DirectDatabasePersistAction;
import org.jkiss.dbeaver.model.impl.sql.edit.SQLObjectEditor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.DBSObject;
import org.jkiss.dbeaver.model.struct.cache.DBSObjectCache;
import org.jkiss.dbeaver.utils.RuntimeUtils;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.commands.JedisCommands;

public class RedisKeyManager extends SQLObjectEditor<RedisKey, RedisDatabase> {

    /**
     * Marks changes to be saved as soon as they are made instead of waiting for an explicit save.
     */
    public long getMakerOptions(DBPDataSource dataSource) {
        return FEATURE_SAVE_IMMEDIATELY;
    }

    @Override
    public boolean canCreateObject(Object container) {
        return container instanceof RedisDatabase;
    }

    @Override
    public boolean canDeleteObject(RedisKey object) {
        return true;
    }

    @Override
    protected RedisKey createDatabaseObject(DBRProgressMonitor monitor, DBECommandContext context, final Object container, Object copyFrom, Map<String, Object> options)
    {
        // The container is cast without a check, relying on canCreateObject having accepted only a
        // RedisDatabase; each new key starts with the name "new key".
        return new RedisKeyWithValue((RedisDatabase)container, null, "new key", false, null);
    }

    @Override
    public DBSObjectCache<? extends DBSObject, RedisKey> getObjectsCache(RedisKey object)
    {
        return object.getDatabase().getKeyCache();
    }

    @Override
    protected void addObjectCreateActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectCreateCommand command, Map<String, Object> options) {
        // Only keys that carry a value can be written; any other key object produces no create
        // action at all.
        if (!(command.getObject() instanceof RedisKeyWithValue)) {
            return;
        }
        actions.add(new DirectDatabasePersistAction("Add key") {
            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                RedisKeyWithValue key = (RedisKeyWithValue) command.getObject();
                RedisSession redisSession = (RedisSession)session;
                // Redis commands act on the connection's currently selected logical database, so
                // the key's database is selected before writing.
                RedisUtils.selectCurDatabase(redisSession, key.getDatabase());
                String name = key.getFullyQualifiedName(DBPEvaluationContext.DDL);
                Object value = key.getValue();
                if (redisSession.supportsCommands(JedisCommands.class)) {
                    JedisCommands commands = redisSession.getCommands(JedisCommands.class);
                    // Value tokens are read according to the key type; for example "a b c" adds
                    // three set members, while "a 1 b 2" gives a sorted set with member a at score
                    // 1.0 and member b at 2.0.
                    switch (key.getKeyType(monitor)) {
                        case set:
                            commands.sadd(name, splitValue(value));
                            break;
                        case zset:
                            commands.zadd(name, splitMapValue(value, CommonUtils::toDouble));
                            break;
                        case string:
                            commands.set(name, (String) value);
                            break;
                        case hash:
                            // Hash tokens are taken as field then value, and both stay strings.
                            commands.hset(name, splitMapValue(value, Function.identity()));
                            break;
                        case list:
                            // LPUSH inserts each token at the head in turn, so "a b c" is stored
                            // as the list c, b, a.
                            commands.lpush(name, splitValue(value));
                            break;
                        default:
                            throw new DBCException("Unexpected value: " + key.getKeyType(monitor));
                    }
                    Long ttl = key.getTTL();
                    // Expiry is set only after the value exists, because EXPIRE on a missing key
                    // has no effect; a null or non-positive TTL leaves the key without expiry.
                    if (ttl != null && ttl > 0 && redisSession.supportsCommands(JedisCommands.class)) {
                        redisSession.getCommands(JedisCommands.class).expire(key.getFullyQualifiedName(DBPEvaluationContext.DDL), ttl.intValue());
                    }
                } else {
                    throw new DBCException("Jedis commands not supported");
                }
            }
        });
    }

    @Override
    protected void addObjectDeleteActions(DBRProgressMonitor monitor, DBCExecutionContext executionContext, List<DBEPersistAction> actions, ObjectDeleteCommand command, Map<String, Object> options) {
        actions.add(new DirectDatabasePersistAction("Delete key") {
            @Override
            public String getScript() {
                // The script text is the equivalent Redis command, such as "DEL mykey", while the
                // deletion itself runs in afterExecute.
                return "DEL " + command.getObject().getFullyQualifiedName(DBPEvaluationContext.DDL);
            }

            @Override
            public void afterExecute(DBCSession session, Throwable error) throws DBCException {
                RedisKey key = command.getObject();
                RedisSession redisSession = (RedisSession) session;
                RedisUtils.selectCurDatabase(redisSession, key.getDatabase());
                if (redisSession.supportsCommands(JedisCommands.class)) {
                    redisSession.getCommands(JedisCommands.class).del(key.getFullyQualifiedName(DBPEvaluationContext.DDL));
                } else {
                    throw new DBCException("Jedis commands not supported");
                }
            }
        });
    }

    private static String[] splitValue(Object value) {
        if (value instanceof String) {
            // Splits the string into command-line style tokens, for example "a b c" into three
            // strings; null or any non-string value yields an empty array.
            return RuntimeUtils.splitCommandLine((String) value, false).toArray(String[]::new);
        } else {
            return new String[0];
        }
    }

    /**
     * Consumes tokens two at a time as field and value. A repeated field keeps its last value, and
     * insertion order is not kept. An odd number of tokens is refused.
     */
    private static <T> Map<String, T> splitMapValue(Object value, Function<String, T> mapper) throws DBCException {
        String[] values = splitValue(value);
        // For example "f1 v1 f2" gives three tokens and is refused before any command is sent.
        if (values.length % 2 != 0) {
            throw new DBCException("Value must hold pairs of tokens, but has " + values.length);
        }
        Map<String, T> map = new HashMap<>();
        for (int i = 0; i < values.length; i+= 2) {
            map.put(values[i], mapper.apply(values[i + 1]));
        }
        return map;
    }
}
