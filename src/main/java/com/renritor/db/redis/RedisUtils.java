/*
 * Provides helpers used while browsing Redis. parseInfo turns INFO text into a map. getKeys lists
 * keys with SCAN, through the session for a single server or on each cluster node in turn.
 * scanKeys drives the cursor loop, prepareParam builds the MATCH and COUNT options, and
 * fetchScanResult groups the returned names by their first segment. One KeyReadInfo is shared
 * across all of these, so the key cap and the merging of names apply to the whole listing.
 * selectCurDatabase sends SELECT before keys are read, and parseKeyFilterString splits a stored
 * filter string into SCAN patterns.
 */
package com.renritor.db.redis;

import com.renritor.db.redis.exec.RedisSession;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisDeploymentType;
import com.renritor.db.redis.model.RedisKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPEvaluationContext;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

import redis.clients.jedis.CommandArguments;
import redis.clients.jedis.ConnectionPool;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.UnifiedJedis;
import redis.clients.jedis.commands.KeyCommands;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.resps.ScanResult;

public class RedisUtils {

    private static final Log log = Log.getLog(RedisUtils.class);

    public static final List<String> NULL_SUB_KEYS = Collections.emptyList();

    /**
     * SCAN starts at cursor "0", and when a reply returns "0" again the iteration is complete.
     */
    public static final String ZERO_SCAN_CURSOR = "0";

    /**
     * Turns "name:value" lines into an insertion-ordered map. Only the first colon splits, so
     * "a:b:c" gives "a" -> "b:c". A later duplicate name overwrites the earlier one. Blank lines,
     * which separate the sections of a multi-section INFO reply, are skipped like headers.
     */
    public static Map<String, Object> parseInfo(String info) {
        Map<String, Object> map = new LinkedHashMap<>();
        try (BufferedReader in = new BufferedReader(new StringReader(info))) {
            for (; ; ) {
                String line = in.readLine();
                if (line == null) {
                    break;
                }
                int divPos = line.indexOf(':');
                // Lines without a colon, such as INFO section headers and blank lines, are skipped.
                if (divPos == -1) {
                    continue;
                }
                String name = line.substring(0, divPos);
                String value = line.substring(divPos + 1);
                map.put(name, value);
            }
        } catch (IOException e) {
            log.error(e);
        }
        return map;
    }


    /**
     * Mutable state for one getKeys call, shared by every scan callback. keyMap is keyed by first
     * segment and keeps insertion order, so the result follows scan order. totalKeysRead counts
     * raw names from all patterns and nodes.
     */
    private static class KeyReadInfo {
        Map<String, RedisKey> keyMap = new LinkedHashMap<>();
        int totalKeysRead = 0;
        int maxKeys;
        RedisKey parent;
        String parentName;
        String divider;
        boolean showHierarchy;

        public KeyReadInfo(int maxKeys, RedisKey parent, String parentName, String divider, boolean showHierarchy) {
            this.maxKeys = maxKeys;
            this.parent = parent;
            this.parentName = parentName;
            this.divider = divider;
            this.showHierarchy = showHierarchy;
        }
    }

    /**
     * Returns one RedisKey for each distinct first segment found under parent, or at the top level
     * when parent is null. Any failure is wrapped in a DBCException, and the monitor is always
     * marked done.
     */
    public static List<RedisKey> getKeys(DBRProgressMonitor monitor, RedisDatabase database, RedisKey parent, Set<String> patterns, boolean showHierarchy) throws DBCException {

        RedisDataSource dataSource = database.getDataSource();
        DBPConnectionConfiguration props = database.getDataSource().getContainer().getConnectionConfiguration();

        String divider = database.getDataSource().getKeyDivider();
        // A null or empty pattern set becomes the single pattern "", which prepareParam treats as
        // "no pattern".
        if (CommonUtils.isEmpty(patterns)) {
            patterns = Collections.singleton("");
        }

        if (parent != null && !showHierarchy) {
            // Sub-keys are disabled now
            return Collections.emptyList();
        }

        int maxKeys = CommonUtils.toInt(
            props.getProviderProperty(RedisConstants.PROP_KEY_READ_COUNT),
            RedisConstants.DEF_MAX_KEYS_READ);
        if (maxKeys <= 0) {
            maxKeys = RedisConstants.DEF_MAX_KEYS_READ;
        }

        int maxPatternRead = CommonUtils.toInt(
            props.getProviderProperty(RedisConstants.PROP_PATTERN_READ_COUNT),
            RedisConstants.DEF_MAX_PATTERN_READ);
        if (maxPatternRead <= 0) {
            maxPatternRead = RedisConstants.DEF_MAX_PATTERN_READ;
        }

        monitor.beginTask("Read keys", 1);
        try (RedisSession session = (RedisSession) DBUtils.openMetaSession(monitor, database, "Read keys")) {
            // SCAN works on the connection's currently selected database, so SELECT has to come
            // first.
            RedisUtils.selectCurDatabase(session, database);

            // Created once, outside the pattern loop, so the cap covers all patterns together and
            // names that several patterns find merge into one entry.
            final KeyReadInfo readInfo = new KeyReadInfo(maxKeys, parent, parent == null ? null : parent.getFullyQualifiedName(DBPEvaluationContext.DML), divider, showHierarchy);

            for (String pattern : patterns) {
                final ScanParams params = prepareParam(parent, pattern, divider, maxPatternRead, maxKeys);

                log.debug("Read Redis keys " + (pattern == null ? "(all)" : pattern));
                // Returning false tells scanKeys to stop the cursor loop as soon as the cap is
                // reached.
                Predicate<ScanResult<String>> resultHandler = (scanResult -> {
                    fetchScanResult(database, scanResult, readInfo);
                    if (readInfo.totalKeysRead >= readInfo.maxKeys) {
                        log.debug("\tMaximum key number exceeded (" + readInfo.maxKeys + ")");
                        return false;
                    }
                    return true;
                });
                // In a cluster, keys are spread across the nodes and SCAN on one node returns only
                // that node's keys, so every node's pool is scanned separately.
                if (!RedisDeploymentType.CLUSTER.equals(dataSource.getDeploymentType())) {
                    scanKeys(
                        monitor,
                        cursor -> session.getCommands(KeyCommands.class).scan(cursor, params),
                        resultHandler
                    );
                } else {
                    Map<String, ConnectionPool> clusterNodes = ((JedisCluster) dataSource.getClient()).getClusterNodes();
                    for (Map.Entry<String, ConnectionPool> pool : clusterNodes.entrySet()) {
                        // The Jedis wrapper around each node's pooled connection is closed once
                        // that node's scan finishes.
                        try (var jedis = new Jedis(pool.getValue().getResource())) {
                            scanKeys(
                                monitor,
                                cursor -> jedis.scan(cursor, params),
                                resultHandler
                            );
                        }
                        // Skips the remaining nodes once the user cancels or the cap is hit.
                        if (monitor.isCanceled() || readInfo.totalKeysRead >= readInfo.maxKeys) {
                            break;
                        }
                    }
                }
            }
            return new ArrayList<>(readInfo.keyMap.values());
        } catch (Throwable e) {
            throw new DBCException("Error scanning Redis keys", e);
        } finally {
            monitor.done();
        }
    }

    static void scanKeys(
        DBRProgressMonitor monitor,
        Function<String, ScanResult<String>> scanner,
        Predicate<ScanResult<String>> resultHandler
    ) {
        // The loop ends when the monitor is cancelled, when the scanner returns null, when the
        // handler returns false, or when the cursor comes back as "0". The handler runs before the
        // cursor check, so the final batch is still processed.
        String cursorId = ZERO_SCAN_CURSOR;
        while (!monitor.isCanceled()) {
            ScanResult<String> scanResult = scanner.apply(cursorId);
            if (scanResult == null || !resultHandler.test(scanResult)) {
                break;
            }
            cursorId = scanResult.getCursor();
            if (ZERO_SCAN_CURSOR.equals(cursorId)) {
                log.debug("\tFetch ended");
                break;
            }
        }
    }

    /**
     * Examples: parent "user", divider ":" and pattern "" give MATCH "user:*" with COUNT
     * maxPatternRead. No parent and pattern "a*" give MATCH "a*". No parent and an empty pattern
     * give no MATCH and COUNT maxKeys.
     */
    private static ScanParams prepareParam(RedisKey parent, String pattern, String divider, int maxPatternRead, int maxKeys) {
        final ScanParams params = new ScanParams();
        String cursorPattern = null;
        String parentName = null;
        if (parent != null) {
            parentName = parent.getFullyQualifiedName(DBPEvaluationContext.DML);
            cursorPattern = parentName + divider;
            if (!CommonUtils.isEmpty(pattern)) {
                cursorPattern += pattern;
            } else {
                cursorPattern += "*";
            }
        } else if (!CommonUtils.isEmpty(pattern)) {
            cursorPattern = pattern;
        }
        if (cursorPattern != null) {
            params.match(cursorPattern);
            params.count(maxPatternRead);
        } else {
            params.count(maxKeys);
        }
        return params;
    }

    /**
     * Example with parent "user", divider ":" and hierarchy on. "user:42:name" becomes "42:name",
     * then splits into key "42" with sub-key "name", and the folder flag (divPos != -1) is true.
     * "user:7" becomes leaf "7". Only the name that first creates an entry sets its flag.
     */
    private static void fetchScanResult(RedisDatabase database, ScanResult<String> scanResult, KeyReadInfo readInfo) {
        final List<String> scanKeys = scanResult.getResult();
        for (String keyName : scanKeys) {
            // The check comes before the increment, so the count stops exactly at maxKeys even
            // partway through a batch.
            if (readInfo.totalKeysRead >= readInfo.maxKeys) {
                break;
            }
            readInfo.totalKeysRead++;
            if (readInfo.parent != null && keyName.startsWith(readInfo.parentName)) {
                keyName = keyName.substring(readInfo.parentName.length());
                if (keyName.startsWith(readInfo.divider)) {
                    keyName = keyName.substring(readInfo.divider.length());
                }
            }
            // With hierarchy off, the whole remaining name stays a single flat key.
            int divPos = readInfo.showHierarchy ? keyName.indexOf(readInfo.divider) : -1;
            String subKeyName = null;
            if (divPos != -1) {
                subKeyName = keyName.substring(divPos + readInfo.divider.length());
                keyName = keyName.substring(0, divPos);
            }
            RedisKey key = readInfo.keyMap.get(keyName);
            if (key == null) {
                key = new RedisKey(database, readInfo.parent, keyName, divPos != -1);
                readInfo.keyMap.put(keyName, key);
            }
            if (subKeyName != null) {
                key.addSubKey(subKeyName, readInfo.divider);
            }
        }
    }

    public static void selectCurDatabase(RedisSession session) {
        // Uses the execution context's default catalog as the database to select.
        selectCurDatabase(session, session.getExecutionContext().getDefaultCatalog());
    }

    public static void selectCurDatabase(RedisSession session, RedisDatabase database) {
        // SELECT is skipped when there is no database, or when the database is 0 and the data
        // source has fewer than two databases.
        if (database == null || (database.getId() == 0 && database.getDataSource().getDatabases().size() < 2)) {
            return;
        }
        UnifiedJedis jedisClient = session.getJedisClient();
        // Sends a raw SELECT with the database id as its single argument.
        final CommandArguments selCommand = new CommandArguments(Protocol.Command.SELECT);
        selCommand.add(Protocol.toByteArray(database.getId()));
        jedisClient.executeCommand(selCommand);
    }

    /**
     * Separator that joins several key filters into one stored string.
     */
    public static final String KEY_FILTER_DIV = "@@filter@@";

    public static Set<String> parseKeyFilterString(String keyFilterString) {
        if (CommonUtils.isEmpty(keyFilterString)) {
            return Collections.emptySet();
        }
        // Duplicate filters are merged instead of rejected
        return Set.copyOf(Arrays.asList(keyFilterString.split(KEY_FILTER_DIV)));
    }
}
