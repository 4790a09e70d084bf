/*
 * Gives one Redis connection a place in the data source's execution framework. connect runs
 * bootstrap and registers the context with the data source, and close unregisters it. The default
 * catalog is a logical database number kept in defaultDatabase. It is resolved against the data
 * source's database list on demand and changed with SELECT on the shared Jedis. Liveness checks
 * and invalidation also use the data source's shared clients rather than a client of their own.
 */
package com.renritor.db.redis.exec;

import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisDeploymentType;

import org.jkiss.code.NotNull;
import org.jkiss.code.Nullable;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBUtils;
import org.jkiss.dbeaver.model.exec.DBCCachedContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCExecutionContextDefaults;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCInvalidatePhase;
import org.jkiss.dbeaver.model.exec.DBExecUtils;
import org.jkiss.dbeaver.model.impl.AbstractExecutionContext;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.struct.rdb.DBSSchema;

import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisSentineled;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.commands.DatabaseCommands;

/**
 * Redis execution context.
 * Wraps Redis connection
 */
public class RedisExecutionContext extends AbstractExecutionContext<RedisDataSource, RedisDataSource>
    implements DBCExecutionContextDefaults<RedisDatabase, DBSSchema> {

    /**
     * Logical database number used as the default catalog. When it is null, getDefaultCatalog
     * returns null.
     */
    private Integer defaultDatabase;

    public RedisExecutionContext(RedisDataSource dataSource, String purpose, Integer defaultDatabase) {
        super(dataSource, purpose);
        this.defaultDatabase = defaultDatabase;
    }

    @Override
    public void connect(DBRProgressMonitor monitor) throws DBCException {
        // The initiation bracket is closed in finally, so it ends even when bootstrap throws.
        DBExecUtils.startContextInitiation(dataSource.getContainer());
        try {
            monitor.subTask("Open redis session");

            // Init bootstrap information
            initContextBootstrap(monitor, true);

            // Registration happens only after bootstrap succeeds, so a failed connect leaves
            // nothing registered. Any exception is rethrown as a DBCException tied to this
            // context.
            dataSource.addExecutionContext(this);
        } catch (Exception e) {
            throw new DBCException(e, this);
        } finally {
            DBExecUtils.finishContextInitiation(dataSource.getContainer());
        }
    }

    @NotNull
    @Override
    public RedisSession openSession(
        @NotNull DBRProgressMonitor monitor,
        @NotNull DBCExecutionPurpose purpose,
        @NotNull String taskTitle)
    {
        // Each call builds a new session bound to this context.
        return new RedisSession(monitor, purpose, taskTitle, this);
    }

    /**
     * The probe depends on the deployment type: sentinel pings through the data source's client,
     * cluster sends CLUSTER NODES to a reachable node instead of PING, and standalone pings the
     * shared Jedis. None of them is closed, since the data source goes on using them. Any
     * Throwable becomes a DBException.
     */
    @Override
    public void checkContextAlive(DBRProgressMonitor monitor) throws DBException {
        try {
            switch (dataSource.getDeploymentType()) {
                case SENTINEL:
                    dataSource.acquireCommands(JedisSentineled.class).ping();
                    break;
                case CLUSTER:
                    dataSource.acquireCommands(JedisCluster.class).sendCommand(Protocol.Command.CLUSTER, "NODES");
                    break;
                case STANDALONE:
                    dataSource.getJedis().ping();
                    break;
            }
        } catch (Throwable e) {
            throw new DBException("Error pinging Redis", e);
        }
    }

    @Override
    public boolean isConnected() {
        // Returns true whatever the connection state is; actual reachability is probed only by
        // checkContextAlive.
        return true;
    }

    /**
     * Only the INVALIDATE phase does anything: it sends a tagged PING on the shared Jedis, which
     * stays open, and ignores every failure.
     */
    @Override
    public void invalidateContext(DBRProgressMonitor monitor, DBCInvalidatePhase phase) throws DBException {
        switch (phase) {
            case INVALIDATE: {
                try {
                    dataSource.getJedis().ping("Invalidate");
                } catch (Throwable e) {
                    // ignore
                }
            }
        }

    }

    @Override
    public void close() {
        // Locking on this makes unregistering and closing one step for any other code that
        // synchronizes on the same context.
        synchronized (this) {
            dataSource.removeExecutionContext(this);
            super.closeContext();
        }
    }

    public Integer getDefaultDatabase() {
        return defaultDatabase;
    }

    public void setDefaultDatabase(Integer defaultDatabase) {
        this.defaultDatabase = defaultDatabase;
    }


    // DBCExecutionContextDefaults

    @Nullable
    @Override
    public DBCExecutionContextDefaults getContextDefaults() {
        return this;
    }

    @Nullable
    @Override
    public RedisDatabase getDefaultCatalog() {
        // Linear scan for the database whose id matches defaultDatabase. With a null number or no
        // match, the loop ends and null is returned.
        for (RedisDatabase db : dataSource.getDatabases()) {
            if (defaultDatabase != null && db.getId() == defaultDatabase) {
                return db;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public DBSSchema getDefaultSchema() {
        return null;
    }

    @Override
    public boolean supportsCatalogChange() {
        return true;
    }

    @Override
    public boolean supportsSchemaChange() {
        return false;
    }

    @Override
    public void setDefaultCatalog(@NotNull DBRProgressMonitor monitor, @NotNull RedisDatabase catalog, @Nullable DBSSchema schema) throws DBCException {
        // This is an identity comparison: choosing the database that is already the default
        // returns early and fires no events.
        RedisDatabase oldSelectedDB = getDefaultCatalog();
        if (oldSelectedDB == catalog) {
            return;
        }
        // In cluster mode no SELECT is sent and defaultDatabase is left as is, yet the select
        // events below still fire. Otherwise, with default 0 and catalog 3: SELECT 3 goes to the
        // shared Jedis, defaultDatabase becomes 3, database 0 is deselected and 3 is selected.
        if (!RedisDeploymentType.CLUSTER.equals(dataSource.getDeploymentType())) {
            DatabaseCommands commands = dataSource.getJedis();
            commands.select(catalog.getId());
            this.defaultDatabase = catalog.getId();
        }
        if (oldSelectedDB != null) {
            DBUtils.fireObjectSelect(oldSelectedDB, false, this);
        }
        DBUtils.fireObjectSelect(catalog, true, this);
    }

    @Override
    public void setDefaultSchema(@NotNull DBRProgressMonitor monitor, @NotNull DBSSchema schema) throws DBCException {
    }

    @Override
    public boolean refreshDefaults(@NotNull DBRProgressMonitor monitor, boolean useBootstrapSettings) throws DBException {
        // Refresh is not possible for Redis - only last used database matters
        this.defaultDatabase = getDefaultDatabase();
        // The stored number is kept unchanged and true is returned whatever useBootstrapSettings
        // is.
        return true;
    }

    @NotNull
    @Override
    public DBCCachedContextDefaults getCachedDefault()
    {
        // Only a catalog name is cached and the schema is always null. getDefaultCatalog runs its
        // scan twice here.
        String catalogName = getDefaultCatalog() != null ? getDefaultCatalog().getName() : null;
        String schemaName = null;
        return new DBCCachedContextDefaults(catalogName, schemaName);
    }
}
