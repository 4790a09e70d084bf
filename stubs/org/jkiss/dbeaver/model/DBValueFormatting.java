/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model;

import org.jkiss.dbeaver.model.data.DBDDisplayFormat;

public class DBValueFormatting {
    public static String getDefaultValueDisplayString(Object value, DBDDisplayFormat format) {
        return value == null ? "[NULL]" : value.toString();
    }
}
