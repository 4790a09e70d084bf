/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.connection.DBPDriver;
import org.jkiss.dbeaver.model.preferences.DBPPropertyDescriptor;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

public abstract class AbstractDataSourceProvider<DS extends DBPDataSource> {
    protected AbstractDataSourceProvider(Class<DS> dataSourceClass) {
    }

    public abstract long getFeatures();

    public abstract DBPPropertyDescriptor[] getConnectionProperties(DBRProgressMonitor monitor, DBPDriver driver,
        DBPDataSourceContainer dataSourceContainer, DBPConnectionConfiguration connectionInfo);

    public abstract String getConnectionURL(DBPDriver driver, DBPConnectionConfiguration connectionInfo);

    public abstract DS openDataSource(DBRProgressMonitor monitor, DBPDataSourceContainer container) throws DBException;
}
