/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.eclipse.core.runtime;

public interface IProduct {
    String getId();
}
