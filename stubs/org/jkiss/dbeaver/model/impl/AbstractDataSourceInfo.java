/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.impl;

import org.jkiss.dbeaver.model.DBPDataSourceInfo;

public abstract class AbstractDataSourceInfo implements DBPDataSourceInfo {
}
