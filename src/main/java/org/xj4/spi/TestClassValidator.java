/*
 * Appends a test class's problems to the runner's error list.
 */
package org.xj4.spi;

import java.util.List;

import org.xj4.XJ4TestClass;

public interface TestClassValidator {
    void validate(XJ4TestClass testClass, List<Throwable> errors);
}
