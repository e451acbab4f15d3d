/*
 * Marks a test-class method to run before, after or both, per the listed phases, alongside
 * managed-field lifecycles.
 */
package org.xj4.lifecycle;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface PreemptLifecycle
{
    ConditionType[] value();

    public enum ConditionType {
        BEFORE,
        AFTER
    }
}
