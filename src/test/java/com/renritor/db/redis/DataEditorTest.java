/*
 * Exercises a key's data editor path against a live server: readData into a collecting receiver,
 * countData, insert, update and delete batches, and the attribute and constraint descriptions.
 * setUp rewrites the plain server with one key of each type. It then opens a data source and a
 * single session that every helper shares; close releases the session before the data source.
 * Tests that write new keys or need other settings close and reopen, so lookups go through a data
 * source opened afterwards.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyAttribute;
import com.renritor.db.redis.model.RedisKeyNameConstraint;
import com.renritor.db.redis.model.RedisKeyScoredConstraint;
import com.renritor.db.redis.model.RedisKeySimpleConstraint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.data.DBDDataReceiver;
import org.jkiss.dbeaver.model.exec.DBCAttributeMetaData;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatistics;
import org.jkiss.dbeaver.model.impl.AbstractExecutionSource;
import org.jkiss.dbeaver.model.struct.DBSAttributeBase;
import org.jkiss.dbeaver.model.struct.DBSDataManipulator;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.StreamEntryID;

/**
 * The host's data editor: it reads and counts a key's rows and edits them through batches.
 */
class DataEditorTest {
    private RedisDataSource dataSource;
    private DBCSession session;

    @BeforeEach
    void setUp() throws Exception {
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.flushAll();
            // The fixtures are a string with leading newlines, a hash with three fields, a
            // two-member set, a sorted set with an infinite score, a list with a duplicate
            // element, a stream, and "dir:leaf" so that a folder "dir" exists.
            jedis.set("s", "\n\nhello\nworld");
            jedis.hset("h", Map.of("f1", "v1", "f2", "v2", "f3", "v3"));
            jedis.sadd("set", "a", "b");
            jedis.zadd("z", Map.of("a", 1.0, "b", Double.POSITIVE_INFINITY));
            jedis.rpush("l", "x", "y", "x");
            jedis.xadd("stream", StreamEntryID.NEW_ENTRY, Map.of("k", "v"));
            jedis.set("dir:leaf", "1");
        }
        open(settings(PLAIN));
    }

    private void open(DBPConnectionConfiguration settings) throws Exception {
        // Qualified because the unqualified name resolves to this instance method, which would
        // call itself.
        dataSource = RedisTestSupport.open(settings);
        session = dataSource.getDefaultContext().openSession(MONITOR, DBCExecutionPurpose.USER, "Data editor");
    }

    @AfterEach
    void close() {
        session.close();
        dataSource.shutdown(MONITOR);
    }

    private RedisKey key(String name) throws Exception {
        // Looks keys up in database 0 whatever the default catalog is.
        return (RedisKey) dataSource.getDatabase(0).getChild(MONITOR, name);
    }

    /**
     * Records the column names at fetchStart and each row's values by column index. fetchRow
     * depends on fetchStart having set columns; otherwise columns.size() throws. statistics is
     * filled in by read, not by the fetch callbacks.
     */
    private static class Receiver implements DBDDataReceiver {
        final List<List<Object>> rows = new ArrayList<>();
        List<String> columns;
        boolean ended;
        DBCStatistics statistics;

        @Override
        public void fetchStart(DBCSession session, DBCResultSet resultSet, long offset, long maxRows) throws DBCException {
            columns = resultSet.getMeta().getAttributes().stream().map(DBCAttributeMetaData::getName).collect(Collectors.toList());
        }

        @Override
        public void fetchRow(DBCSession session, DBCResultSet resultSet) throws DBCException {
            List<Object> row = new ArrayList<>();
            for (int i = 0; i < columns.size(); i++) {
                row.add(resultSet.getAttributeValue(i));
            }
            rows.add(row);
        }

        @Override
        public void fetchEnd(DBCSession session, DBCResultSet resultSet) {
            ended = true;
        }

        @Override
        public void close() {
        }
    }

    private Receiver read(String name, long firstRow) throws Exception {
        // Defaults to at most 200 rows.
        return read(name, firstRow, 200);
    }

    private Receiver read(String name, long firstRow, long maxRows) throws Exception {
        RedisKey key = key(name);
        Receiver receiver = new Receiver();
        receiver.statistics = key.readData(new AbstractExecutionSource(key, dataSource.getDefaultContext(), key), session, receiver, null, firstRow, maxRows, 0, 200);
        return receiver;
    }

    private Set<List<Object>> rows(String name) throws Exception {
        // Returned as a set so that hash and set rows compare without regard to order.
        return Set.copyOf(read(name, 0).rows);
    }

    @Test
    void readsEachKeyType() throws Exception {
        Receiver string = read("s", 0);
        assertEquals(List.of("output"), string.columns);
        String separator = System.lineSeparator();
        // Each stored "\n" comes back as the platform line separator, in a single row under the
        // "output" column.
        assertEquals(List.of(List.of(separator + separator + "hello" + separator + "world")), string.rows);
        assertTrue(string.ended);

        Receiver hash = read("h", 0);
        assertEquals(List.of("name", "value"), hash.columns);
        assertEquals(Set.of(List.of("f1", "v1"), List.of("f2", "v2"), List.of("f3", "v3")), Set.copyOf(hash.rows));
        // The statistics count the three rows fetched and carry the command text, terminated with
        // a semicolon.
        assertEquals(3, hash.statistics.getRowsFetched());
        assertEquals("HGETALL h;", hash.statistics.getQueryText());
        assertEquals(Set.of(List.of("a"), List.of("b")), rows("set"));
        Receiver zset = read("z", 0);
        assertEquals(List.of("score", "value"), zset.columns);
        // Sorted-set rows put the score first as a Double, and an infinite score survives as
        // POSITIVE_INFINITY.
        assertEquals(Set.of(List.of(1.0, "a"), List.of(Double.POSITIVE_INFINITY, "b")), Set.copyOf(zset.rows));
        Receiver list = read("l", 0);
        assertEquals(List.of("value"), list.columns);
        // List rows keep server order and duplicates, so they are compared as a list rather than a
        // set.
        assertEquals(List.of(List.of("x"), List.of("y"), List.of("x")), list.rows);

        // Starting the hash read at row 1 yields no rows, although the hash has three.
        assertTrue(read("h", 1).rows.isEmpty());
        // The only folder in the tree is "dir", and reading a folder throws before any command is
        // sent.
        RedisKey folder = dataSource.getDatabase(0).getKeyTree(MONITOR).stream().filter(RedisKey::isFolder).findFirst().orElseThrow();
        DBCException folderError = assertThrows(DBCException.class,
            () -> folder.readData(new AbstractExecutionSource(folder, dataSource.getDefaultContext(), folder), session, new Receiver(), null, 0, 10, 0, 10));
        assertEquals("Cannot read data from key folder", folderError.getMessage());
        DBCException streamError = assertThrows(DBCException.class, () -> read("stream", 0));
        // Streams are not handled; the server's WRONGTYPE error text is passed through as the
        // message.
        assertTrue(streamError.getMessage().startsWith("WRONGTYPE"), streamError.getMessage());
    }

    @Test
    void readsKeysLargerThanOneScanBatch() throws Exception {
        Map<String, String> fields = new HashMap<>();
        Map<String, Double> scores = new HashMap<>();
        for (int i = 0; i < 500; i++) {
            fields.put("f" + i, "v" + i);
            scores.put("m" + i, (double) i);
        }
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.hset("big-h", fields);
            jedis.sadd("big-set", scores.keySet().toArray(new String[0]));
            jedis.zadd("big-z", scores);
        }
        // Reopens after the direct writes so the new keys are looked up by a fresh data source.
        close();
        open(settings(PLAIN));
        // With 500 entries per key and maxRows 0, every entry still comes back, so reads continue
        // across scan batches and 0 does not cut them short.
        Set<List<Object>> hash = Set.copyOf(read("big-h", 0, 0).rows);
        assertEquals(fields.entrySet().stream().map(e -> List.<Object>of(e.getKey(), e.getValue())).collect(Collectors.toSet()), hash);
        Set<List<Object>> set = Set.copyOf(read("big-set", 0, 0).rows);
        assertEquals(scores.keySet().stream().map(m -> List.<Object>of(m)).collect(Collectors.toSet()), set);
        Set<List<Object>> zset = Set.copyOf(read("big-z", 0, 0).rows);
        assertEquals(scores.entrySet().stream().map(e -> List.<Object>of(e.getValue(), e.getKey())).collect(Collectors.toSet()), zset);
    }

    private long count(String name) throws Exception {
        RedisKey key = key(name);
        return key.countData(new AbstractExecutionSource(key, dataSource.getDefaultContext(), key), session, null, 0);
    }

    @Test
    void countsEachKeyType() throws Exception {
        // Counts are hash fields, set and sorted-set members, and list length, while a string
        // counts as one row.
        assertEquals(3, count("h"));
        assertEquals(2, count("set"));
        assertEquals(2, count("z"));
        assertEquals(3, count("l"));
        assertEquals(1, count("s"));
    }

    @Test
    void countsInTheKeysOwnDatabase() throws Exception {
        close();
        DBPConnectionConfiguration settings = settings(PLAIN);
        // The default database is 2, yet the counts still see the db0 keys, so countData and
        // getKeySize query the key's own database.
        settings.setDatabaseName("2");
        open(settings);
        assertEquals(3, count("h"));
        assertEquals(3, key("l").getKeySize(MONITOR));
    }

    /**
     * Picks one batch: delete matches on all attributes; update writes the last attribute and
     * matches on all; otherwise insert writes all. Exactly one row of values is added and
     * executed, and try-with-resources closes the batch.
     */
    private void edit(String name, Object[] values, boolean update, boolean delete) throws Exception {
        RedisKey key = key(name);
        List<RedisKeyAttribute> attributes = key.getAttributes(MONITOR);
        AbstractExecutionSource source = new AbstractExecutionSource(key, dataSource.getDefaultContext(), key);
        DBSAttributeBase[] keyAttributes = attributes.toArray(new DBSAttributeBase[0]);
        try (DBSDataManipulator.ExecuteBatch batch = delete ? key.deleteData(session, keyAttributes, source)
            : update ? key.updateData(session, new DBSAttributeBase[]{attributes.get(attributes.size() - 1)}, keyAttributes, null, source)
            : key.insertData(session, keyAttributes, null, source, Map.of())) {
            batch.add(values);
            batch.execute(session, Map.of());
        }
    }

    @Test
    void insertsRows() throws Exception {
        edit("h", new Object[]{"f4", "v4"}, false, false);
        edit("set", new Object[]{"c"}, false, false);
        edit("z", new Object[]{"2.5", "c"}, false, false);
        // Inserting ["1", "Y"] into x,y,x leaves three elements with index 1 now "Y".
        edit("l", new Object[]{"1", "Y"}, false, false);
        try (Jedis jedis = jedis(PLAIN)) {
            assertEquals("v4", jedis.hget("h", "f4"));
            assertTrue(jedis.sismember("set", "c"));
            assertEquals(2.5, jedis.zscore("z", "c"));
            assertEquals(List.of("x", "Y", "x"), jedis.lrange("l", 0, -1));
        }
        // A string key holds one value, so inserting a row fails with this message.
        DBCException error = assertThrows(DBCException.class, () -> edit("s", new Object[]{"more"}, false, false));
        assertEquals("Can't add second value to string key", error.getMessage());
    }

    @Test
    void updatesRows() throws Exception {
        edit("s", new Object[]{"new"}, true, false);
        // Update values list the new value, then the keys: {"V1","f1"} sets field f1, and
        // {"Z","2"} sets list index 2 to Z.
        edit("h", new Object[]{"V1", "f1"}, true, false);
        edit("l", new Object[]{"Z", "2"}, true, false);
        // For the sorted set, {"c","3","a"} replaces member a with c at score 3.
        edit("z", new Object[]{"c", "3", "a"}, true, false);
        try (Jedis jedis = jedis(PLAIN)) {
            assertEquals("new", jedis.get("s"));
            assertEquals("V1", jedis.hget("h", "f1"));
            assertEquals(List.of("x", "y", "Z"), jedis.lrange("l", 0, -1));
            assertNull(jedis.zscore("z", "a"));
            assertEquals(3.0, jedis.zscore("z", "c"));
        }
    }

    @Test
    void deletesRows() throws Exception {
        edit("h", new Object[]{"f1"}, false, true);
        edit("set", new Object[]{"a"}, false, true);
        edit("z", new Object[]{"1.0", "a"}, false, true);
        // Removing "x" from x,y,x drops only the first occurrence, leaving y,x.
        edit("l", new Object[]{"x"}, false, true);
        try (Jedis jedis = jedis(PLAIN)) {
            assertFalse(jedis.hexists("h", "f1"));
            assertEquals(Set.of("b"), jedis.smembers("set"));
            assertEquals(List.of("b"), jedis.zrange("z", 0, -1));
            assertEquals(List.of("y", "x"), jedis.lrange("l", 0, -1));
        }
    }

    @Test
    void describesTheEntity() throws Exception {
        assertEquals(List.of("output"), attributeNames("s"));
        assertEquals(List.of("name", "value"), attributeNames("h"));
        assertEquals(List.of("value"), attributeNames("set"));
        assertEquals(List.of("score", "value"), attributeNames("z"));
        // List attributes are an index named "name" plus the value, and a set has only "value".
        assertEquals(List.of("name", "value"), attributeNames("l"));

        // Each type has its own constraint class: sorted sets use a scored constraint over both
        // attributes, strings a simple one and hashes a name one.
        assertEquals(RedisKeyScoredConstraint.class, key("z").getConstraints(MONITOR).get(0).getClass());
        assertEquals(2, ((RedisKeyScoredConstraint) key("z").getConstraints(MONITOR).get(0)).getAttributeReferences(MONITOR).size());
        assertEquals(RedisKeySimpleConstraint.class, key("s").getConstraints(MONITOR).get(0).getClass());
        assertEquals(RedisKeyNameConstraint.class, key("h").getConstraints(MONITOR).get(0).getClass());

        StringBuilder select = new StringBuilder();
        key("l").createSelectStatement(MONITOR, select);
        // The generated list select spans indices -100 to 100.
        assertEquals("LRANGE l -100 100;", select.toString());
    }

    private List<String> attributeNames(String name) throws Exception {
        return key(name).getAttributes(MONITOR).stream().map(RedisKeyAttribute::getName).collect(Collectors.toList());
    }
}
