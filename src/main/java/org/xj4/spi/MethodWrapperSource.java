/*
 * Supplies wrappers that XJ4Runner runs around one test method on its instance.
 */
package org.xj4.spi;

import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.xj4.XJ4TestClass;

public interface MethodWrapperSource {
    List<TestWrapper> generateWrapper(XJ4TestClass testClass, FrameworkMethod method, Object target);
}
