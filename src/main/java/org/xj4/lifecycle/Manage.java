/*
 * Marks a test-class field for lifecycle management and may name its Lifecycle types; value is
 * read first, the deprecated lifecycle element only when value is empty, and with neither a
 * provider is sought.
 */
package org.xj4.lifecycle;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
@Inherited
public @interface Manage {

    @Deprecated
    Class<? extends Lifecycle>[] lifecycle() default {};
    Class<? extends Lifecycle>[] value() default {};
}
