/*
 * Integration tests that open the Redis data source against live servers, covering credentials,
 * the keyspace-derived database list, key filtering and grouping, command execution and the
 * dialect. Before each test flushAll empties the plain server. Fixtures are written directly with
 * Jedis and read back through the data source, or the reverse. Data sources kept in the field are
 * shut down after each test, and helpers that open their own shut it down in finally.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.exec.RedisQueryStatement;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisKey;
import com.renritor.db.redis.model.RedisKeyType;
import com.renritor.db.redis.model.RedisSQLDialect;
import com.renritor.model.NoSQLConstants;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jkiss.dbeaver.model.DBPKeywordType;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class ConnectionTest {
    /**
     * Only the instance held here is closed by close(); a test that reopens shuts the previous one
     * down before reassigning.
     */
    private RedisDataSource dataSource;

    @BeforeEach
    void flush() {
        try (Jedis jedis = jedis(PLAIN)) {
            // Clearing every database keeps counts such as three keys in db0 independent of
            // earlier tests.
            jedis.flushAll();
        }
    }

    @AfterEach
    void close() {
        if (dataSource != null) {
            dataSource.shutdown(MONITOR);
        }
    }

    /**
     * Opens a separate data source and returns the first cell of the first row of ACL WHOAMI, the
     * user the connection authenticated as, so each case checks which identity its settings
     * produced.
     */
    private static Object whoAmI(DBPConnectionConfiguration settings) throws Exception {
        RedisDataSource dataSource = open(settings);
        try {
            return run(dataSource, "ACL WHOAMI").get(0).get(0);
        } finally {
            dataSource.shutdown(MONITOR);
        }
    }

    @Test
    void connectsByHostPortPasswordUserAndUrl() throws Exception {
        assertEquals("default", whoAmI(settings(PLAIN)));

        // A password without a user name authenticates as the default user.
        DBPConnectionConfiguration withPassword = settings(AUTH);
        withPassword.setUserPassword("secret");
        assertEquals("default", whoAmI(withPassword));

        DBPConnectionConfiguration withUser = settings(AUTH);
        withUser.setUserName("alice");
        withUser.setUserPassword("wonder");
        assertEquals("alice", whoAmI(withUser));

        // With URL configuration the user and password are still taken from the separate fields,
        // not from the URL.
        DBPConnectionConfiguration byUrl = new DBPConnectionConfiguration();
        byUrl.setConfigurationType(DBPDriverConfigurationType.URL);
        byUrl.setUrl("redis://127.0.0.1:" + AUTH + "/");
        byUrl.setUserName("alice");
        byUrl.setUserPassword("wonder");
        assertEquals("alice", whoAmI(byUrl));

        // Host and port settings render as a redis URL ending in a slash.
        assertEquals("redis://127.0.0.1:" + PLAIN + "/", new RedisDataSourceProvider().getConnectionURL(null, settings(PLAIN)));
    }

    @Test
    void wrongPasswordFails() {
        DBPConnectionConfiguration settings = settings(AUTH);
        settings.setUserPassword("wrong");
        // A failed authentication surfaces as the generic connection message rather than the
        // server's reply.
        DBCException error = assertThrows(DBCException.class, () -> open(settings));
        assertEquals("Error connection to Redis database", error.getMessage());
    }

    @Test
    void databasesComeFromKeyspaceWithTheConfiguredDefault() throws Exception {
        // db0 gets three keys and db4 one, while db7, named in the settings, stays empty.
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.mset("a", "1", "b", "2", "c", "3");
            jedis.select(4);
            jedis.set("d", "4");
        }
        DBPConnectionConfiguration settings = settings(PLAIN);
        settings.setDatabaseName("7");
        dataSource = open(settings);
        List<RedisDatabase> databases = dataSource.getDatabases();
        // The list holds the databases that have keys plus the configured one, in numeric order,
        // so the empty db7 appears as the third entry.
        assertEquals(List.of("db0", "db4", "db7"), databases.stream().map(RedisDatabase::getName).collect(Collectors.toList()));
        assertEquals(3, databases.get(0).getStatObjectSize());
        assertEquals(1, databases.get(1).getStatObjectSize());
        // The configured database becomes the default catalog as the very same instance, not a
        // copy.
        assertSame(databases.get(2), context(dataSource).getDefaultCatalog());
        assertEquals(7, databases.get(2).getId());

        try (Jedis jedis = jedis(PLAIN)) {
            jedis.select(5);
            jedis.set("e", "5");
        }
        // A key written to db5 after opening is seen only after refreshObject re-reads the
        // keyspace.
        dataSource.refreshObject(MONITOR);
        assertNotNull(dataSource.getDatabase(5));
        assertEquals(1, dataSource.getDatabase(5).getStatObjectSize());
    }

    @Test
    void addedDatabasesHoldNoKeys() throws Exception {
        DBPConnectionConfiguration settings = settings(PLAIN);
        settings.setDatabaseName("14");
        dataSource = open(settings);
        assertEquals(0, dataSource.getDatabase(14).getStatObjectSize());
        // Running "select 2" as a command adds db2, which, like the configured db14, starts with
        // zero keys.
        run(dataSource, "select 2");
        assertEquals(0, dataSource.getDatabase(2).getStatObjectSize());
    }

    private static Set<String> names(List<RedisKey> keys) {
        return keys.stream().map(RedisKey::getName).collect(Collectors.toSet());
    }

    @Test
    void keysAreFilteredCappedAndGrouped() throws Exception {
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.mset("user:1:name", "bob", "user:2:name", "al", "order:7", "x", "plain", "p", "pla_n", "q");
            jedis.hset("h", "f", "v");
            jedis.expire("h", 100);
        }
        DBPConnectionConfiguration settings = settings(PLAIN);
        // The filter holds two patterns joined by the separator: "user:%" and "pla_n". "plain" is
        // listed because "_" matches one character, while order:7 and h match neither pattern.
        settings.setProviderProperty(RedisConstants.PROP_KEY_FILTERS, "user:%@@filter@@pla_n");
        dataSource = open(settings);
        RedisDatabase db0 = dataSource.getDatabase(0);
        assertEquals(Set.of("user:1:name", "user:2:name", "plain", "pla_n"), names(db0.getKeyList(MONITOR)));

        // The tree is built from every key, not just the filtered ones, and groups names on ":"
        // into folders such as user and order.
        List<RedisKey> tree = db0.getKeyTree(MONITOR);
        assertEquals(Set.of("user", "order", "plain", "pla_n", "h"), names(tree));
        RedisKey user = tree.stream().filter(k -> k.getName().equals("user")).findFirst().orElseThrow();
        assertTrue(user.isFolder());
        // user → "1" or "2" → "name"; the fully qualified name joins the path back with ":".
        RedisKey name = user.getKeys(MONITOR).get(0).getKeys(MONITOR).get(0);
        assertTrue(name.getFullyQualifiedName(null).matches("user:[12]:name"), name.getFullyQualifiedName(null));
        assertEquals(RedisKeyType.string, name.getKeyType(MONITOR));
        RedisKey order = new RedisKey(db0, null, "order", true);
        // A folder built by hand: addSubKey splits "8:item" on the divider and adds only the first
        // segment, "8", as a child.
        order.setSubKeys(List.of(), ":");
        order.addSubKey("8:item", ":");
        assertEquals(Set.of("8"), names(order.getKeys(MONITOR)));

        RedisKey hash = tree.stream().filter(k -> k.getName().equals("h")).findFirst().orElseThrow();
        assertEquals(RedisKeyType.hash, hash.getKeyType(MONITOR));
        assertTrue(hash.getTTL(MONITOR) > 0);
        assertEquals(1, hash.getKeySize(MONITOR));
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.del("h");
            jedis.set("h", "now a string");
        }
        // After the hash is replaced by a plain string with no expiry, refreshObject re-reads both
        // the type and the TTL, which becomes -1.
        hash.refreshObject(MONITOR);
        assertEquals(RedisKeyType.string, hash.getKeyType(MONITOR));
        assertEquals(-1, hash.getTTL(MONITOR));

        dataSource.shutdown(MONITOR);
        settings.setProviderProperty(RedisConstants.PROP_KEY_FILTERS, null);
        // A read count of 2 caps the key list at two entries.
        settings.setProviderProperty(RedisConstants.PROP_KEY_READ_COUNT, "2");
        settings.setProviderProperty(RedisConstants.PROP_KEY_DIVIDER, "_");
        dataSource = open(settings);
        assertEquals(2, dataSource.getDatabase(0).getKeyList(MONITOR).size());
        dataSource.shutdown(MONITOR);
        // With the cap removed and "_" as divider, "pla_n" groups under folder "pla", and names
        // containing ":" stay whole at the top level.
        settings.setProviderProperty(RedisConstants.PROP_KEY_READ_COUNT, null);
        dataSource = open(settings);
        assertEquals(Set.of("user:1:name", "user:2:name", "order:7", "plain", "pla", "h"), names(dataSource.getDatabase(0).getKeyTree(MONITOR)));
    }

    @Test
    void commandsRunInTheSelectedDatabase() throws Exception {
        dataSource = open(settings(PLAIN));
        // Double- and single-quoted text stays one argument. HGETALL returns its pairs in one row,
        // and LRANGE returns one row per element.
        assertEquals(List.of(List.of("OK")), run(dataSource, "SET greeting \"hello world\""));
        assertEquals(List.of(List.of("hello world")), run(dataSource, "GET greeting"));
        run(dataSource, "HSET h name 'Bob Smith'");
        assertEquals(List.of(List.of("name", "Bob Smith")), run(dataSource, "HGETALL h"));
        run(dataSource, "RPUSH l a b c");
        assertEquals(List.of(List.of("a"), List.of("b"), List.of("c")), run(dataSource, "LRANGE l 0 -1"));

        // A typed SELECT moves the default catalog to database 2, so the following SETs land
        // there, as the direct Jedis reads in db 2 confirm.
        run(dataSource, "select 2");
        assertEquals(2, context(dataSource).getDefaultCatalog().getId());
        assertSame(dataSource.getDatabase(2), context(dataSource).getDefaultCatalog());
        run(dataSource, "SET in2 yes");
        run(dataSource, "SET empty \"\"");
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.select(2);
            assertEquals("yes", jedis.get("in2"));
            assertEquals("", jedis.get("empty"));
        }

        // Braces and BEGIN…END bodies run as scripts, and their integer results come back as Long.
        assertEquals(List.of(List.of(1L)), run(dataSource, "{return 1}"));
        assertEquals(List.of(List.of(2L)), run(dataSource, "BEGIN return 2 END"));
        try (DBCSession session = dataSource.getDefaultContext().openSession(MONITOR, DBCExecutionPurpose.USER, "SQL")) {
            // SQL text is still prepared as an ordinary query statement; sent to the server, it
            // fails with an ERR reply.
            assertInstanceOf(RedisQueryStatement.class, session.prepareStatement(DBCStatementType.QUERY, "SELECT * FROM users", false, false, false));
        }
        DBCException error = assertThrows(DBCException.class, () -> run(dataSource, "SELECT * FROM users"));
        assertTrue(error.getMessage().contains("ERR"), error.getMessage());
    }

    @Test
    void sqlPatternMatchesSqlVerbsOnly() {
        assertTrue(NoSQLConstants.SQL_PATTERN.matcher("select 1").matches());
        assertTrue(NoSQLConstants.SQL_PATTERN.matcher("Delete\nFROM t").matches());
        assertTrue(NoSQLConstants.SQL_PATTERN.matcher("update t set a=1").matches());
        assertFalse(NoSQLConstants.SQL_PATTERN.matcher("SET a 1").matches());
        // "selection" fails because \b requires a word boundary right after the verb, and SET is
        // not among the listed verbs.
        assertFalse(NoSQLConstants.SQL_PATTERN.matcher("selection").matches());
    }

    @Test
    void dialectHoldsLuaKeywordsTypesAndCommands() throws Exception {
        dataSource = open(settings(PLAIN));
        RedisSQLDialect dialect = dataSource.getSQLDialect();
        assertEquals(DBPKeywordType.KEYWORD, dialect.getKeywordType("return"));
        assertTrue(dialect.getDataTypes().contains("INT"));
        assertTrue(dialect.getSQLKeywords().containsAll(Set.of("HGETALL", "ZADD", "EVAL", "STRLEN")));
        assertTrue(dialect.getCompletionStatementKeywords().contains("GET"));
        // Statements split on either a semicolon or a newline.
        assertArrayEquals(new String[]{";", "\n"}, dialect.getScriptDelimiters());
    }
}
