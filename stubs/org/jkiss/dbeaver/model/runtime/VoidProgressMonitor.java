/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.runtime;

public class VoidProgressMonitor implements DBRProgressMonitor {
    @Override
    public void beginTask(String name, int totalWork) {
    }

    @Override
    public void subTask(String name) {
    }

    @Override
    public void done() {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public boolean isForceCacheUsage() {
        return false;
    }
}
