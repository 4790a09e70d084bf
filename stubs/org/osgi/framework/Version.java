/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.osgi.framework;

public class Version {
    private final String version;

    public Version(String version) {
        this.version = version.trim();
    }

    @Override
    public String toString() {
        return version;
    }
}
