/*
 * Shared helpers for the Redis tests: port constants, one shared progress monitor, connection
 * settings for the local host, and a way to open and initialize a data source through
 * RedisDataSourceProvider as the host would. The run helpers open a USER session on an execution
 * context, execute a command text and copy every row of the result into lists, so tests compare
 * plain Java values. jedis gives a direct client, apart from any data source, to set up and check
 * server state.
 */
package com.renritor.db.redis;

import com.renritor.db.redis.exec.RedisExecutionContext;
import com.renritor.db.redis.model.RedisDataSource;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.exec.DBCExecutionContext;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

import redis.clients.jedis.Jedis;

/**
 * Does the host's part for the tests. The servers are started by test.sh on these ports.
 */
public final class RedisTestSupport {
    public static final int PLAIN = 16401;
    public static final int AUTH = 16402;
    public static final int SENTINEL_MASTER = 16403;
    public static final int TLS = 16404;
    public static final int SPARE = 16405;
    public static final int PASSWORD_MASTER = 16406;
    public static final int CLUSTER = 17001;
    public static final int LONE_CLUSTER = 17004;
    public static final int SENTINEL = 26403;
    public static final int SENTINEL_WITHOUT_PASSWORD = 26406;

    /**
     * VoidProgressMonitor reports nothing; this one instance is passed to every call that needs a
     * monitor.
     */
    public static final DBRProgressMonitor MONITOR = new VoidProgressMonitor();

    private RedisTestSupport() {
    }

    public static DBPConnectionConfiguration settings(int port) {
        DBPConnectionConfiguration settings = new DBPConnectionConfiguration();
        settings.setHostName("127.0.0.1");
        settings.setHostPort(String.valueOf(port));
        return settings;
    }

    public static RedisDataSource open(DBPConnectionConfiguration settings) throws DBException {
        // The container named test wraps the settings; open always calls initialize before
        // returning, and a DBException from either step goes to the caller.
        RedisDataSource dataSource = new RedisDataSourceProvider().openDataSource(MONITOR, new DBPDataSourceContainer("test", settings));
        dataSource.initialize(MONITOR);
        return dataSource;
    }

    public static RedisExecutionContext context(RedisDataSource dataSource) {
        // The cast holds only while the default context is a RedisExecutionContext; otherwise it
        // throws ClassCastException.
        return (RedisExecutionContext) dataSource.getDefaultContext();
    }

    public static List<List<Object>> run(RedisDataSource dataSource, String command) throws DBException {
        return run(dataSource.getDefaultContext(), command);
    }

    /**
     * Runs a command text as the host's script editor does and gives the result rows.
     */
    public static List<List<Object>> run(DBCExecutionContext context, String command) throws DBException {
        List<List<Object>> rows = new ArrayList<>();
        // try-with-resources closes the session even when preparing or executing throws, and the
        // DBException then goes to the caller.
        try (DBCSession session = context.openSession(MONITOR, DBCExecutionPurpose.USER, "Test")) {
            DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, command, false, false, false);
            // When execution reports no result set, the empty row list is returned.
            if (statement.executeStatement()) {
                try (DBCResultSet resultSet = statement.openResultSet()) {
                    // The column count is read once from the result metadata and used for every
                    // row, so all row lists have the same size.
                    int columns = resultSet.getMeta().getAttributes().size();
                    while (resultSet.nextRow()) {
                        List<Object> row = new ArrayList<>();
                        for (int i = 0; i < columns; i++) {
                            // Values are read by column index from 0; e.g. PING gives one row with
                            // one column, [[PONG]].
                            row.add(resultSet.getAttributeValue(i));
                        }
                        rows.add(row);
                    }
                }
            }
        }
        return rows;
    }

    public static Jedis jedis(int port) {
        // Each call makes a new connection, which starts on database 0; the caller closes it, as
        // the tests do with try-with-resources.
        return new Jedis("127.0.0.1", port);
    }
}
