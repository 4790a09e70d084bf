/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.utils;

import org.jkiss.utils.CommonUtils;

public class GeneralUtils {

    /**
     * Converts text to a string, number or boolean parameter type.
     */
    public static Object convertString(String value, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return CommonUtils.toInt(value);
        } else if (type == long.class || type == Long.class) {
            return CommonUtils.toLong(value);
        } else if (type == double.class || type == Double.class) {
            return CommonUtils.toDouble(value);
        } else if (type == boolean.class || type == Boolean.class) {
            return CommonUtils.toBoolean(value);
        }
        return value;
    }
}
