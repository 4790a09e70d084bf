/*
 * Tests a data source against the Redis server on the PLAIN port. Each test first empties every
 * database with FLUSHALL through a separate Jedis client, then opens a fresh data source, and
 * shuts that data source down afterwards. The checks cover product and driver info, switching the
 * default database of the default context, isolated contexts that take their starting database
 * from another context, and that commands fail after shutdown.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.exec.RedisExecutionContext;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;

import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class InfoContextTest {
    private RedisDataSource dataSource;

    @BeforeEach
    void open() throws Exception {
        // FLUSHALL clears all databases on the server, so keys left by other tests in any database
        // cannot affect these checks.
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.flushAll();
        }
        dataSource = RedisTestSupport.open(settings(PLAIN));
    }

    @AfterEach
    void close() {
        dataSource.shutdown(MONITOR);
    }

    @Test
    void reportsServerAndDriver() {
        DBPDataSourceInfo info = dataSource.getInfo();
        assertEquals("Redis", info.getDatabaseProductName());
        String version = (String) info.getDatabaseProductDetails().get("redis_version");
        // The version text must be the INFO redis_version with its dots escaped for the regex,
        // then " (standalone)", a newline and one more non-empty line, since . does not match a
        // line break; e.g. 7.2.4 becomes the pattern 7\.2\.4 \(standalone\)\n.+ .
        assertTrue(info.getDatabaseProductVersion().matches(version.replace(".", "\\.") + " \\(standalone\\)\n.+"), info.getDatabaseProductVersion());
        assertEquals("Jedis", info.getDriverName());
        assertEquals("5.2.0", info.getDriverVersion());
        assertEquals(version, info.getDatabaseVersion().toString());
        // getJedis is the data source's own client, and its raw INFO text goes through
        // RedisUtils.parseInfo to give a map of fields.
        assertTrue(RedisUtils.parseInfo(dataSource.getJedis().info()).containsKey("connected_clients"));
    }

    @Test
    void switchesTheDefaultDatabase() throws Exception {
        RedisExecutionContext context = context(dataSource);
        RedisDatabase db3 = dataSource.addDatabase(3);
        // Choosing db3 as default catalog must also move the data source's shared client to
        // database 3, which getDB checks next.
        context.setDefaultCatalog(MONITOR, db3, null);
        assertEquals(3, dataSource.getJedis().getDB());
        assertEquals("db3", context.getCachedDefault().catalogName());
        assertTrue(context.refreshDefaults(MONITOR, false));
        assertSame(db3, context.getDefaultCatalog());
        // The SET runs through the default context, and a separate client that selects database 3
        // must find the key there, so the command ran on the switched database.
        run(dataSource, "SET in3 yes");
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.select(3);
            assertEquals("yes", jedis.get("in3"));
        }
    }

    @Test
    void isolatedContextStartsOnTheGivenDatabase() throws Exception {
        // The default context is moved to database 4 first, so the isolated context has to start
        // on 4 rather than on 0.
        context(dataSource).setDefaultCatalog(MONITOR, dataSource.addDatabase(4), null);
        RedisExecutionContext isolated = dataSource.openIsolatedContext(MONITOR, "Isolated", null);
        assertEquals(4, isolated.getDefaultDatabase());
        // The default moves on to database 5, yet a context opened from the isolated one still
        // starts on 4: the initFrom context decides the start, not the current default.
        context(dataSource).setDefaultCatalog(MONITOR, dataSource.addDatabase(5), null);
        assertEquals(4, dataSource.openIsolatedContext(MONITOR, "From isolated", isolated).getDefaultDatabase());
        assertTrue(dataSource.getAllContexts().contains(isolated));

        run(isolated, "SET in4 yes");
        try (Jedis jedis = jedis(PLAIN)) {
            jedis.select(4);
            assertEquals("yes", jedis.get("in4"));
        }
        // Closing the isolated context must remove it from getAllContexts.
        isolated.close();
        assertFalse(dataSource.getAllContexts().contains(isolated));
    }

    @Test
    void shutdownClosesTheClients() throws Exception {
        assertEquals(List.of(List.of("PONG")), run(dataSource, "PING"));
        // close() in @AfterEach calls shutdown again on this same data source, so a second
        // shutdown must not throw.
        dataSource.shutdown(MONITOR);
        assertThrows(DBException.class, () -> run(dataSource, "PING"));
    }
}
