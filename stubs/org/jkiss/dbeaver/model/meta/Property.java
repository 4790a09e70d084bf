/* Stand-in for the host application's API: only the members that the Redis plug-in uses. */
package org.jkiss.dbeaver.model.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Property {
    int order() default 0;

    boolean viewable() default false;

    boolean editable() default false;

    boolean hidden() default false;

    boolean password() default false;

    Class<?> valueTransformer() default Object.class;

    Class<?> formatter() default Object.class;
}
