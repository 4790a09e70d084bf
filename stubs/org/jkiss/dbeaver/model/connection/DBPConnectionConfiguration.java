/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.connection;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.dbeaver.model.net.DBWHandlerConfiguration;

/**
 * Connection settings that the host keeps for a data source.
 */
public class DBPConnectionConfiguration {
    private String hostName;
    private String hostPort;
    private String url;
    private DBPDriverConfigurationType configurationType = DBPDriverConfigurationType.MANUAL;
    private String databaseName;
    private String userName;
    private String userPassword;
    private final Map<String, String> providerProperties = new HashMap<>();
    private final Map<String, String> authProperties = new HashMap<>();
    private final Map<String, DBWHandlerConfiguration> handlers = new HashMap<>();

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostPort() {
        return hostPort;
    }

    public void setHostPort(String hostPort) {
        this.hostPort = hostPort;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DBPDriverConfigurationType getConfigurationType() {
        return configurationType;
    }

    public void setConfigurationType(DBPDriverConfigurationType configurationType) {
        this.configurationType = configurationType;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getProviderProperty(String name) {
        return providerProperties.get(name);
    }

    public void setProviderProperty(String name, String value) {
        providerProperties.put(name, value);
    }

    public String getAuthProperty(String name) {
        return authProperties.get(name);
    }

    public void setAuthProperty(String name, String value) {
        authProperties.put(name, value);
    }

    public DBWHandlerConfiguration getHandler(String id) {
        return handlers.get(id);
    }

    public void updateHandler(DBWHandlerConfiguration handler) {
        handlers.put(handler.getId(), handler);
    }
}
