/*
 * Supplies a base for Lifecycle implementations whose methods default to doing nothing or
 * answering false. The four-argument start and stop drop the Dependencies and forward to
 * three-argument hooks, so a subclass with no requirements overrides only those, while
 * requiredType is left for each subclass.
 */
package org.xj4.lifecycle;

import java.lang.reflect.Field;
import java.util.List;

import org.xj4.XJ4TestClass;

public abstract class AbstractLifecycle implements Lifecycle {

    /**
     * Both level flags default to false, and LifecycleDescriptor.validate reports an error for any
     * field whose level is unsupported, so a subclass must override at least one.
     */
    public boolean supportsClassLevel() {
        return false;
    }

    public boolean supportsInstanceLevel() {
        return false;
    }

    public void start(XJ4TestClass testClass, Field field, Object target) {
    }

    public void start(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies) {
        start(testClass, field, target);
    }

    public void stop(XJ4TestClass testClass, Field field, Object target) {
    }

    public void stop(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies) {
        stop(testClass, field, target);
    }

    public boolean acceptsNull() {
        return false;
    }

    public void validate(List<Throwable> errors, Field field) {
    }
}
