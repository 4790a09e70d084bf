/*
 * Command-line walk-through of the Redis data source. The first argument becomes either URL
 * settings or host, port and database fields. A no-op monitor is shared by every call. The source
 * is initialized before its version and databases are read. The default catalog falls back to
 * database 0 for the key listing. Each later argument runs as a query in its own session. The
 * finally block shuts the source down even when a command throws.
 */
import com.renritor.db.redis.RedisDataSourceProvider;
import com.renritor.db.redis.model.RedisDataSource;
import com.renritor.db.redis.model.RedisDatabase;
import com.renritor.db.redis.model.RedisKey;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriverConfigurationType;
import org.jkiss.dbeaver.model.exec.DBCExecutionPurpose;
import org.jkiss.dbeaver.model.exec.DBCResultSet;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.exec.DBCStatement;
import org.jkiss.dbeaver.model.exec.DBCStatementType;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * Does the host's part: builds the connection settings from the first argument (host:port,
 * optionally /database, or a redis:// URL), opens the data source, prints the server version,
 * the databases and the default database's keys, then runs each further argument as a command.
 */
public class RedisExample {

    public static void main(String[] args) throws Exception {
        // With no arguments the example uses the local default port and runs no commands, because
        // the command loop starts at index 1.
        String address = args.length > 0 ? args[0] : "localhost:6379";
        DBPConnectionConfiguration settings = new DBPConnectionConfiguration();
        // Both URL schemes, plain and TLS, are passed on whole as a URL-type configuration, so
        // host, port and database are not split out here.
        if (address.startsWith("redis://") || address.startsWith("rediss://")) {
            settings.setConfigurationType(DBPDriverConfigurationType.URL);
            settings.setUrl(address);
        } else {
            // The limit of 2 keeps everything after the first slash as the database name:
            // "example:7000/3" gives host "example", port "7000" and database "3", while "example"
            // alone gives port 6379 and no database.
            String[] hostAndDatabase = address.split("/", 2);
            String[] hostAndPort = hostAndDatabase[0].split(":", 2);
            settings.setHostName(hostAndPort[0]);
            settings.setHostPort(hostAndPort.length > 1 ? hostAndPort[1] : "6379");
            if (hostAndDatabase.length > 1) {
                settings.setDatabaseName(hostAndDatabase[1]);
            }
        }

        DBRProgressMonitor monitor = new VoidProgressMonitor();
        DBPDataSourceContainer container = new DBPDataSourceContainer("example", settings);
        RedisDataSource dataSource = new RedisDataSourceProvider().openDataSource(monitor, container);
        try {
            dataSource.initialize(monitor);
            System.out.println("Redis " + dataSource.getInfo().getDatabaseProductVersion());
            for (RedisDatabase database : dataSource.getDatabases()) {
                System.out.println(database.getName() + ": " + database.getStatObjectSize() + " keys");
            }
            // The cast relies on the default catalog being a RedisDatabase; when it is null
            // database 0 is tried, and when both are null the key listing is skipped.
            RedisDatabase defaultDatabase = (RedisDatabase) dataSource.getDefaultContext().getContextDefaults().getDefaultCatalog();
            if (defaultDatabase == null) {
                defaultDatabase = dataSource.getDatabase(0);
            }
            if (defaultDatabase != null) {
                for (RedisKey key : defaultDatabase.getKeyList(monitor)) {
                    System.out.println("  " + key.getName());
                }
            }
            for (int i = 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                // A fresh session per command is closed by try-with-resources even if preparing or
                // executing fails.
                try (DBCSession session = dataSource.getDefaultContext().openSession(monitor, DBCExecutionPurpose.USER, "Example")) {
                    DBCStatement statement = session.prepareStatement(DBCStatementType.QUERY, args[i], false, false, false);
                    // A result set is opened only when executeStatement reports one; otherwise
                    // only the echoed command is printed.
                    if (statement.executeStatement()) {
                        try (DBCResultSet resultSet = statement.openResultSet()) {
                            while (resultSet.nextRow()) {
                                Object value = resultSet.getAttributeValue(0);
                                // With two or more columns the first two print as "a = b", e.g. a
                                // hash field and its value; any further columns are not printed.
                                System.out.println(resultSet.getMeta().getAttributes().size() > 1
                                    ? value + " = " + resultSet.getAttributeValue(1) : value);
                            }
                        }
                    }
                }
            }
        } finally {
            dataSource.shutdown(monitor);
        }
    }
}
