/*
 * Connects the Redis data source to the platform's provider mechanism. It offers no extra
 * connection properties, builds a URL from the configured host and port, and opens a new
 * RedisDataSource for each container it is asked to open.
 */
package com.renritor.db.redis;

import com.renritor.db.redis.model.RedisDataSource;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.impl.AbstractDataSourceProvider;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public class RedisDataSourceProvider extends AbstractDataSourceProvider<RedisDataSource> {
    public RedisDataSourceProvider() {
        super(RedisDataSource.class);
    }

    @Override
    public long getFeatures() {
        return 4L;
    }

    @Override
    public DBPPropertyDescriptor[] getConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver, DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration connectionInfo) {
        // An empty array means this provider adds no properties of its own to the connection
        // settings.
        return new DBPPropertyDescriptor[0];
    }

    @Override
    public String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo) {
        return "redis://" + connectionInfo.getHostName() + ":" + connectionInfo.getHostPort() + "/";
    }

    @Override
    public RedisDataSource openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException {
        return new RedisDataSource(monitor, container);
    }

}
