/*
 * Defines one managed-field behaviour: which field levels and types it accepts, how it checks the
 * field, and what it does before and after a test or class runs.
 */
package org.xj4.lifecycle;

import java.lang.reflect.Field;
import java.util.List;

import org.xj4.XJ4TestClass;

public interface Lifecycle
{
    boolean supportsClassLevel();
    boolean supportsInstanceLevel();
    void start(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies);
    void stop(XJ4TestClass testClass, Field field, Object target, Dependencies dependencies);
    Class<?> requiredType();
    boolean acceptsNull();
    void validate(List<Throwable> errors, Field field);
}
