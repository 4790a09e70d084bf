/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl.auth;

import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;

/**
 * The host's native auth model: the user name and password of the connection settings.
 */
public abstract class AuthModelDatabaseNative<CREDENTIALS extends AuthModelDatabaseNativeCredentials> {

    public abstract CREDENTIALS createCredentials();

    /**
     * The host's entry point: reads the credentials that the connection settings hold.
     */
    public CREDENTIALS loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration) {
        CREDENTIALS credentials = createCredentials();
        loadCredentials(dataSource, configuration, credentials);
        return credentials;
    }

    protected void loadCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        credentials.setUserName(configuration.getUserName());
        credentials.setUserPassword(configuration.getUserPassword());
    }

    public void saveCredentials(DBPDataSourceContainer dataSource, DBPConnectionConfiguration configuration, CREDENTIALS credentials) {
        configuration.setUserName(credentials.getUserName());
        configuration.setUserPassword(credentials.getUserPassword());
    }
}
