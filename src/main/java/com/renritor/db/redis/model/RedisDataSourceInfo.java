/*
 * Reports Redis server and driver details to the data source framework. Server fields are read
 * once inside a metadata session; a failed read leaves the cache null, so the next call tries
 * again. The product version string and the database version are both built from that cached map.
 * Driver name and version come from the Jedis bundle, and databases are presented as both schemas
 * and catalogs.
 */
package com.renritor.db.redis.model;

import com.renritor.db.redis.RedisUtils;
import com.renritor.db.redis.exec.RedisSession;

import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceInfo;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Server details and the database version come from INFO server on the direct Jedis connection
 * and are cached. Driver name and version come from the Jedis OSGi bundle.
 */
public class RedisDataSourceInfo extends AbstractDataSourceInfo {
    private static final Log log = Log.getLog(RedisDataSourceInfo.class);

    public static final String DRIVER_BUNDLE_NAME = "org.jkiss.bundle.jedis";

    private final RedisDataSource dataSource;
    /**
     * Null until the first successful read, and still null after a failed one, so later calls
     * retry.
     */
    private Map<String, Object> serverInfoMap;

    public RedisDataSourceInfo(RedisDataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String getDatabaseProductName() {
        return "Redis";
    }

    @Override
    public String getDatabaseProductVersion() {
        Map<String, Object> details = getDatabaseProductDetails();
        if (details == null) {
            return null;
        }
        // For example, version 7.2.4, mode standalone and os Linux give "7.2.4 (standalone)", a
        // newline, then "Linux"; a missing key prints as null.
        return details.get("redis_version") + " (" + details.get("redis_mode") + ")\n" + details.get("os");
    }

    @Override
    public Map<String, Object> getDatabaseProductDetails() {
        if (serverInfoMap == null) {
            // The session only scopes the read and is closed by try-with-resources; the INFO call
            // itself runs on getJedis. Only DBCException is caught here.
            try (RedisSession session = (RedisSession) DBUtils.openMetaSession(new VoidProgressMonitor(), (DBPDataSource) dataSource, "Read Redis server info")) {
                String serverInfo = dataSource.getJedis().info("server");
                serverInfoMap = RedisUtils.parseInfo(serverInfo);
            } catch (DBCException e) {
                log.error("Error reading server info", e);
            }
        }
        return serverInfoMap;
    }

    @NotNull
    private Bundle getDriverBundle() {
        Bundle bundle = Platform.getBundle(DRIVER_BUNDLE_NAME);
        // A missing bundle throws IllegalStateException, so the getters that rely on it can stay
        // @NotNull.
        if (bundle == null) {
            throw new IllegalStateException("Jedis driver bundle '" + DRIVER_BUNDLE_NAME + "' not found");
        }
        return bundle;
    }

    @NotNull
    @Override
    public Version getDatabaseVersion() {
        Map<String, Object> details = getDatabaseProductDetails();
        // Falls back to version 0 when the server details could not be read.
        return new Version(details == null ? "0" : String.valueOf(details.get("redis_version")));
    }

    @NotNull
    @Override
    public String getDriverName() {
        // Reads the Bundle-Name header of the bundle's manifest.
        return (String) getDriverBundle().getHeaders().get("Bundle-Name");
    }

    @NotNull
    @Override
    public String getDriverVersion() {
        return getDriverBundle().getVersion().toString();
    }

    @Override
    public String getSchemaTerm() {
        return "Database";
    }

    @Override
    public String getProcedureTerm() {
        return null;
    }

    @Override
    public String getCatalogTerm() {
        return "Database";
    }

    @Override
    public boolean supportsIndexes() {
        return true;
    }

    @Override
    public boolean isDynamicMetadata() {
        return true;
    }

    @Override
    public boolean supportsResultSetOrdering() {
        return false;
    }

}
