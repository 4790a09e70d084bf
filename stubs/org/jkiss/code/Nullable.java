/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.code;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface Nullable {
}
