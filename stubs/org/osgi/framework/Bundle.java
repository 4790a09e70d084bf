/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.osgi.framework;

import java.util.Dictionary;

public interface Bundle {
    Version getVersion();

    Dictionary<String, String> getHeaders();
}
