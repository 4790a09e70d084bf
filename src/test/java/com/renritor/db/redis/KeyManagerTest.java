/*
 * Drives RedisKeyManager the way the host's object editor does: a new DBECommandContext for each
 * change, createNewObject or deleteObject on it, then saveChanges. Setup empties the server with
 * FLUSHALL and writes the key old into database 3 through a separate client before the data source
 * opens, so db3 starts with exactly one key. Results are checked through a separate Jedis client,
 * including that database 0 stays untouched.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.edit.RedisKeyManager;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyType;
import com.renritor.db.redis.model.RedisKeyWithValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jkiss.dbeaver.model.edit.DBECommandContext;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.resps.Tuple;

/**
 * The host's object editor creates and deletes keys through RedisKeyManager.
 */
class KeyManagerTest {
    /**
     * JUnit Jupiter makes a new test instance for each test method by default, so this manager is
     * not shared across tests.
     */
    private final RedisKeyManager manager = new RedisKeyManager();
    private RedisDataSource dataSource;
    private RedisDatabase db3;

    @BeforeEach
    void setUp() throws Exception {
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.flushAll();
            jedis.select(3);
            jedis.set("old", "1");
        }
        dataSource = open(settings(PLAIN));
        // db3 is the data source's own database object, looked up after open, so keys created
        // below go into its key cache.
        db3 = dataSource.getDatabase(3);
    }

    @AfterEach
    void close() {
        dataSource.shutdown(MONITOR);
    }

    /**
     * Name and value are always set, the type only when not null and the TTL only when positive,
     * so a null type or a TTL of 0 leaves what the new key already holds; each call saves at once
     * with its own command context.
     */
    private void create(String name, RedisKeyType type, String value, long ttl) throws Exception {
        DBECommandContext commandContext = new DBECommandContext();
        // db3 is passed as the container; the cast holds only while the manager's new object is a
        // RedisKeyWithValue.
        RedisKeyWithValue key = (RedisKeyWithValue) manager.createNewObject(MONITOR, commandContext, db3, null, Map.of());
        key.setName(name);
        if (type != null) {
            key.setKeyType(type);
        }
        key.setValue(value);
        if (ttl > 0) {
            key.setTTL(ttl);
        }
        commandContext.saveChanges(MONITOR, Map.of());
    }

    @Test
    void createsKeysOfEachTypeInTheChosenDatabase() throws Exception {
        // Loading db3's key list first fills its cache with the one key old, so after the five
        // creations below the cache holds 1 + 5 = 6 keys.
        db3.getKeyList(MONITOR);
        // A string value is stored whole, spaces included, while the other types split the value
        // on spaces, as the checks below show.
        create("s", RedisKeyType.string, "a b c", 100);
        create("set", RedisKeyType.set, "a b c", 0);
        create("list", RedisKeyType.list, "a b c", 0);
        create("hash", RedisKeyType.hash, "f1 v1 f2 v2", 0);
        create("zset", RedisKeyType.zset, "a 1 b 2", 0);
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.select(3);
            assertEquals("a b c", jedis.get("s"));
            // Only s was given a positive TTL; set was created with 0 and has no expiry, which
            // Redis reports as -1.
            assertTrue(jedis.ttl("s") > 0);
            assertEquals(-1, jedis.ttl("set"));
            assertEquals(Set.of("a", "b", "c"), jedis.smembers("set"));
            // The list reads back reversed, c b a, from the value a b c.
            assertEquals(List.of("c", "b", "a"), jedis.lrange("list", 0, -1));
            assertEquals(Map.of("f1", "v1", "f2", "v2"), jedis.hgetAll("hash"));
            // zset values alternate member and score: "a 1 b 2" gives a with 1.0 and b with 2.0.
            assertEquals(List.of(new Tuple("a", 1.0), new Tuple("b", 2.0)), jedis.zrangeWithScores("zset", 0, -1));
            // Database 0 must stay empty, as every key was created in database 3.
            jedis.select(0);
            assertEquals(0, jedis.dbSize());
        }
        assertEquals(6, db3.getKeyCache().getCachedObjects().size());
    }

    @Test
    void untypedKeyIsRefused() {
        // With no type set, saving fails with a DBCException whose message names the type none.
        DBCException error = assertThrows(DBCException.class, () -> create("untyped", null, "x", 0));
        assertEquals("Unexpected value: none", error.getMessage());
    }

    @Test
    void deletesKeyInItsDatabase() throws Exception {
        try (Jedis jedis = jedis(PLAIN)) {
            // A key of the same name in database 0 shows that the delete reaches only database 3.
            jedis.set("old", "db0");
        }
        // get(0) is old, the only key db3 holds after setup.
        RedisKey key = db3.getKeyList(MONITOR).get(0);
        DBECommandContext commandContext = new DBECommandContext();
        manager.deleteObject(commandContext, key, Map.of());
        commandContext.saveChanges(MONITOR, Map.of());
        try (Jedis jedis = jedis(PLAIN)) {
            assertEquals("db0", jedis.get("old"));
            jedis.select(3);
            assertFalse(jedis.exists("old"));
        }
        // The key list of db3 must no longer include the deleted key.
        assertTrue(db3.getKeyList(MONITOR).isEmpty());
    }
}
