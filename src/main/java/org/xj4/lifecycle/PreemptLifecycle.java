package org.xj4.lifecycle;

public @interface PreemptLifecycle
{
    ConditionType[] value();

    public enum ConditionType {
        BEFORE,
        AFTER
    }
}
