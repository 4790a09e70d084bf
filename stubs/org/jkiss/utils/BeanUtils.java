/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.utils;

public class BeanUtils {

    public static boolean isNumericType(Class<?> type) {
        return Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class && type != char.class && type != void.class);
    }

    public static boolean isBooleanType(Class<?> type) {
        return type == Boolean.class || type == boolean.class;
    }
}
