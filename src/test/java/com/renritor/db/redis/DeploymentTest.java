/*
 * Runs the data source against sentinel and cluster deployments, and checks stored credentials,
 * client naming and liveness probes. One helper builds sentinel settings: the master name goes in
 * a provider property, the master password in the user password and the sentinel node password in
 * an auth property. Every data source opened here is shut down in finally, and probes against a
 * stopped server must fail with the plug-in's own message.
 */
package com.renritor.db.redis;

import static com.renritor.db.redis.RedisTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.renritor.db.redis.auth.RedisCredentials;
import com.renritor.db.redis.auth.RedisMultiPasswordAuthModel;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisDeploymentType;
import com.renritor.db.redis.model.RedisKey;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.Platform;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.HostAndPort;

class DeploymentTest {

    private static DBPConnectionConfiguration sentinel(String nodePassword) {
        // Uses master "mymaster" with no master password, so only the node password varies.
        return sentinel(SENTINEL, "mymaster", null, nodePassword);
    }

    private static DBPConnectionConfiguration sentinel(int port, String master, String password, String nodePassword) {
        DBPConnectionConfiguration settings = settings(port);
        settings.setProviderProperty(RedisConstants.PROP_DEPLOYMENT_TYPE, "SENTINEL");
        settings.setProviderProperty(RedisConstants.PROP_SET_SENTINEL_MASTER, master);
        settings.setUserPassword(password);
        settings.setAuthProperty(RedisConstants.PROP_SET_SENTINEL_NODE_PASSWORD, nodePassword);
        return settings;
    }

    /**
     * Turns on cluster mode with one property, then expects a single database named "cluster".
     * Writes land across nodes, scripts run, the key list gathers all three keys, and commands
     * still work after a liveness probe.
     */
    private static void checkCluster(DBPConnectionConfiguration settings, String property, String value) throws Exception {
        settings.setProviderProperty(property, value);
        RedisDataSource dataSource = open(settings);
        try {
            assertEquals(RedisDeploymentType.CLUSTER, dataSource.getDeploymentType());
            assertEquals(List.of("cluster"), dataSource.getDatabases().stream().map(RedisDatabase::getName).collect(Collectors.toList()));
            // a, b and c hash to slots on three different masters
            for (String key : List.of("a", "b", "c")) {
                run(dataSource, "SET " + key + " value-" + key);
            }
            assertEquals(List.of(List.of("value-b")), run(dataSource, "GET b"));
            assertEquals(List.of(List.of(7L)), run(dataSource, "{return 7}"));
            Set<String> keys = dataSource.getDatabases().get(0).getKeyList(MONITOR).stream().map(RedisKey::getName).collect(Collectors.toSet());
            assertEquals(Set.of("a", "b", "c"), keys);
            context(dataSource).checkContextAlive(MONITOR);
            assertEquals(List.of(List.of("value-c")), run(dataSource, "GET c"));
        } finally {
            dataSource.shutdown(MONITOR);
        }
    }

    @Test
    void clusterListsKeysOfEveryNodeAndRunsCommands() throws Exception {
        // Removes the three keys through a cluster client first, so the key-set assertion is
        // exact.
        try (JedisCluster cluster = new JedisCluster(new HostAndPort("127.0.0.1", CLUSTER))) {
            for (String key : List.of("a", "b", "c")) {
                cluster.del(key);
            }
        }
        // Cluster mode is reached three ways: by the deployment type, by the use-cluster flag, and
        // by a URL plus that flag.
        checkCluster(settings(CLUSTER), RedisConstants.PROP_DEPLOYMENT_TYPE, "CLUSTER");
        checkCluster(settings(CLUSTER), RedisConstants.PROP_USE_CLUSTER, "true");
        DBPConnectionConfiguration byUrl = new DBPConnectionConfiguration();
        byUrl.setConfigurationType(DBPDriverConfigurationType.URL);
        byUrl.setUrl("redis://127.0.0.1:" + CLUSTER);
        checkCluster(byUrl, RedisConstants.PROP_USE_CLUSTER, "true");
    }

    @Test
    void sentinelReachesTheMasterWithTheNodePassword() throws Exception {
        RedisDataSource dataSource = open(sentinel("sentpass"));
        try {
            run(dataSource, "SET via-sentinel yes");
            // The value written through the sentinel is read directly from the master's port,
            // proving the connection resolved the master.
            try (Jedis master = jedis(SENTINEL_MASTER)) {
                assertEquals("yes", master.get("via-sentinel"));
            }
            context(dataSource).checkContextAlive(MONITOR);
            assertEquals(List.of(List.of("yes")), run(dataSource, "GET via-sentinel"));
            assertTrue(dataSource.getDatabases().get(0).getKeyList(MONITOR).stream().anyMatch(k -> k.getName().equals("via-sentinel")));
        } finally {
            dataSource.shutdown(MONITOR);
        }
        // Without the node password, opening fails with the generic connection message.
        DBCException error = assertThrows(DBCException.class, () -> open(sentinel(null)));
        assertEquals("Error connection to Redis database", error.getMessage());
    }

    @Test
    void sentinelAndMasterEachGetTheirOwnPassword() throws Exception {
        // The three cases are: a sentinel with a node password and a master password; a
        // password-less sentinel with a master password; and "mymaster" with a node password only.
        // Each writes its own sentinel port as the value.
        List<DBPConnectionConfiguration> cases = List.of(
            sentinel(SENTINEL, "pwmaster", "masterpass", "sentpass"),
            sentinel(SENTINEL_WITHOUT_PASSWORD, "pwmaster", "masterpass", null),
            sentinel("sentpass"));
        for (DBPConnectionConfiguration settings : cases) {
            RedisDataSource dataSource = open(settings);
            try {
                run(dataSource, "SET sentinel-case " + settings.getHostPort());
                assertTrue(dataSource.getInfo().getDatabaseProductVersion().contains(" (sentinel)"));
            } finally {
                dataSource.shutdown(MONITOR);
            }
        }
        try (Jedis master = jedis(PASSWORD_MASTER); Jedis other = jedis(SENTINEL_MASTER)) {
            master.auth("masterpass");
            // The first two cases both write to pwmaster, so it ends with the password-less
            // sentinel's port, which overwrote the first. mymaster holds the port from the third
            // case.
            assertEquals(String.valueOf(SENTINEL_WITHOUT_PASSWORD), master.get("sentinel-case"));
            assertEquals(String.valueOf(SENTINEL), other.get("sentinel-case"));
        }
        DBCException error = assertThrows(DBCException.class, () -> open(sentinel(SENTINEL, "pwmaster", "masterpass", "wrong")));
        assertEquals("Error connection to Redis database", error.getMessage());
    }

    /**
     * The probe passes, and fails with the plug-in's error once the server on port is shut down.
     */
    private static void probeFailsAfterShutdown(DBPConnectionConfiguration settings, int port) throws Exception {
        RedisDataSource dataSource = open(settings);
        try {
            context(dataSource).checkContextAlive(MONITOR);
            try (Jedis jedis = jedis(port)) {
                // Stopping the server drops the connection mid-command, so the resulting exception
                // is expected and ignored.
                jedis.shutdown();
            } catch (Exception e) {
                // the server closes the connection as it stops
            }
            DBException error = assertThrows(DBException.class, () -> context(dataSource).checkContextAlive(MONITOR));
            assertEquals("Error pinging Redis", error.getMessage());
        } finally {
            dataSource.shutdown(MONITOR);
        }
    }

    @Test
    void clusterProbeFailsOnceNoNodeIsReachable() throws Exception {
        // A single-node cluster, so stopping that node leaves no node reachable.
        DBPConnectionConfiguration settings = settings(LONE_CLUSTER);
        settings.setProviderProperty(RedisConstants.PROP_DEPLOYMENT_TYPE, "CLUSTER");
        probeFailsAfterShutdown(settings, LONE_CLUSTER);
    }

    @Test
    void nodePasswordIsSavedBesideUserAndPassword() {
        RedisMultiPasswordAuthModel model = new RedisMultiPasswordAuthModel();
        DBPConnectionConfiguration settings = new DBPConnectionConfiguration();
        DBPDataSourceContainer container = new DBPDataSourceContainer("test", settings);
        // With nothing stored, the node password loads as an empty string, not null.
        assertEquals("", model.loadCredentials(container, settings).getNodePassword());

        RedisCredentials credentials = model.createCredentials();
        credentials.setUserName("alice");
        credentials.setUserPassword("wonder");
        credentials.setNodePassword("sentpass");
        // Saving puts the node password in an auth property and the user name in the settings, and
        // loading restores both passwords.
        model.saveCredentials(container, settings, credentials);
        assertEquals("sentpass", settings.getAuthProperty(RedisConstants.PROP_SET_SENTINEL_NODE_PASSWORD));
        assertEquals("alice", settings.getUserName());

        RedisCredentials loaded = model.loadCredentials(container, settings);
        assertEquals("sentpass", loaded.getNodePassword());
        assertEquals("wonder", loaded.getUserPassword());
    }

    @Test
    void clientNameIsTheProductId() throws Exception {
        DBPConnectionConfiguration settings = settings(PLAIN);
        settings.setProviderProperty(RedisConstants.PROP_SET_CLIENT_NAME, "true");
        RedisDataSource named = open(settings);
        RedisDataSource unnamed = open(settings(PLAIN));
        try {
            // The client name is set only when the property is true; the other connection reports
            // none.
            assertEquals(Platform.getProduct().getId(), named.getJedis().clientGetname());
            assertNull(unnamed.getJedis().clientGetname());
        } finally {
            named.shutdown(MONITOR);
            unnamed.shutdown(MONITOR);
        }
    }

    @Test
    void livenessChecksKeepTheClientsOpen() throws Exception {
        DBPConnectionConfiguration withPassword = settings(AUTH);
        withPassword.setUserPassword("secret");
        RedisDataSource dataSource = open(withPassword);
        try {
            // A successful probe followed by invalidation leaves the client usable, as the
            // following INFO call shows.
            context(dataSource).checkContextAlive(MONITOR);
            context(dataSource).invalidateContext(MONITOR, DBCInvalidatePhase.INVALIDATE);
            assertTrue(dataSource.getJedis().info("server").contains("redis_version"));
        } finally {
            dataSource.shutdown(MONITOR);
        }

        probeFailsAfterShutdown(settings(SPARE), SPARE);
    }
}
