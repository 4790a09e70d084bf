/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.runtime;

public interface DBRProgressMonitor {
    void beginTask(String name, int totalWork);

    void subTask(String name);

    void done();

    boolean isCanceled();

    boolean isForceCacheUsage();
}
