/*
 * Credentials for a Redis connection that add a node password to the inherited user credentials;
 * both passwords appear as masked properties, with the user password ordered before the node
 * password.
 */
package com.renritor.db.redis.auth;

import org.jkiss.dbeaver.model.impl.auth.AuthModelDatabaseNativeCredentials;
import org.jkiss.dbeaver.model.meta.Property;

public class RedisCredentials extends AuthModelDatabaseNativeCredentials {
    private String nodePassword;

    @Override
    @Property(order = 2, password = true)
    public String getUserPassword() {
        return super.getUserPassword();
    }

    @Property(order = 3, password = true)
    public String getNodePassword() {
        return nodePassword;
    }

    public void setNodePassword(String nodePassword) {
        this.nodePassword = nodePassword;
    }
}
