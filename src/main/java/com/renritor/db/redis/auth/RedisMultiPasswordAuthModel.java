/*
 * Authentication model for Redis credentials that extends the native model, so the extra node
 * password is read from and written to the connection's auth properties alongside the standard
 * user name and password.
 */
package com.renritor.db.redis.auth;

import com.renritor.db.redis.RedisConstants;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.connection.DBPConnectionConfiguration;
import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNative;
import org.jkiss.utils.CommonUtils;

public class RedisMultiPasswordAuthModel extends AuthModelDatabaseNative<RedisCredentials> {
    @Override
    public RedisCredentials createCredentials() {
        return new RedisCredentials();
    }

    @Override
    protected void loadCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull RedisCredentials credentials) {
        super.loadCredentials(dataSource, configuration, credentials);
        // A missing property becomes an empty string through notEmpty, so the getter does not
        // return null after loading.
        credentials.setNodePassword(CommonUtils.notEmpty(configuration.getAuthProperty(RedisConstants.PROP_SET_SENTINEL_NODE_PASSWORD)));
    }

    @Override
    public void saveCredentials(@NotNull DBPDataSourceContainer dataSource, @NotNull DBPConnectionConfiguration configuration, @NotNull RedisCredentials credentials) {
        super.saveCredentials(dataSource, configuration, credentials);
        // Saved under the same key that loadCredentials reads, so the node password round-trips
        // between load and save.
        configuration.setAuthProperty(RedisConstants.PROP_SET_SENTINEL_NODE_PASSWORD, credentials.getNodePassword());
    }
}
