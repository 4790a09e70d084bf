/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.eclipse.core.runtime;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * The host's runtime. The product id is the eclipse.product system property, or the stand-in's
 * own id. The one bundle it ships, org.jkiss.bundle.jedis, is the jar that holds the Jedis
 * client, described by that jar's manifest.
 */
public class Platform {
    private static final String STAND_IN_PRODUCT_ID = "org.jkiss.standin.host";

    private static final Map<String, String> BUNDLE_CLASSES = Map.of(
        "org.jkiss.bundle.jedis", "redis/clients/jedis/Jedis.class");

    public static IProduct getProduct() {
        String id = System.getProperty("eclipse.product", STAND_IN_PRODUCT_ID);
        return () -> id;
    }

    public static Bundle getBundle(String name) {
        String classFile = BUNDLE_CLASSES.get(name);
        URL classUrl = classFile == null ? null : Platform.class.getClassLoader().getResource(classFile);
        if (classUrl == null || !"jar".equals(classUrl.getProtocol())) {
            return null;
        }
        try {
            Manifest manifest = ((JarURLConnection) classUrl.openConnection()).getManifest();
            Dictionary<String, String> headers = new Hashtable<>();
            manifest.getMainAttributes().forEach((key, value) -> headers.put(key.toString(), value.toString()));
            Version version = new Version(headers.get("Bundle-Version"));
            return new Bundle() {
                @Override
                public Version getVersion() {
                    return version;
                }

                @Override
                public Dictionary<String, String> getHeaders() {
                    return headers;
                }
            };
        } catch (IOException e) {
            return null;
        }
    }
}
