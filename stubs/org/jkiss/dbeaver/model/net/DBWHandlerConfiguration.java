/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.net;

import java.util.HashMap;
import java.util.Map;

import org.jkiss.utils.CommonUtils;

/**
 * A network handler's settings on a connection: its enabled flag, plain properties and secure
 * (password-like) properties.
 */
public class DBWHandlerConfiguration {
    private final String id;
    private boolean enabled;
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, String> secureProperties = new HashMap<>();

    public DBWHandlerConfiguration(String id, boolean enabled) {
        this.id = id;
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getStringProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanProperty(String name) {
        return CommonUtils.toBoolean(properties.get(name));
    }

    public void setSecureProperty(String name, String value) {
        secureProperties.put(name, value);
    }

    public String getSecureProperty(String name) {
        return secureProperties.get(name);
    }
}
