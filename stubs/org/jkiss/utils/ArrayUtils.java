/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.utils;

import java.lang.reflect.Array;

public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] add(Class<T> type, T[] array, T element) {
        T[] result = (T[]) Array.newInstance(type, array.length + 1);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = element;
        return result;
    }
}
