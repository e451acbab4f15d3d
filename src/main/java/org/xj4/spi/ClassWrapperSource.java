/*
 * Supplies wrappers that XJ4Runner runs around a whole test class.
 */
package org.xj4.spi;

import java.util.List;

import org.xj4.XJ4TestClass;

public interface ClassWrapperSource {
    List<TestWrapper> generateWrapper(XJ4TestClass testClass);
}
