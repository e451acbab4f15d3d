/*
 * Lets an extension supply its three roles through separate objects: each public method forwards
 * to whatever the matching abstract getter returns, so XJ4Runner can treat the provider itself as
 * method wrapper source, class wrapper source and validator. Each getter is called again on every
 * call.
 */
package org.xj4.spi;

import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.xj4.XJ4TestClass;

/**
 * An extension of the xj4 runner, registered as a service under this class's name.
 */
public abstract class XJ4ExtensionProviderBase implements MethodWrapperSource, ClassWrapperSource, TestClassValidator {
    protected abstract MethodWrapperSource getMethodWrapperSource();

    protected abstract ClassWrapperSource getClassWrapperSource();

    protected abstract TestClassValidator getTestClassValidator();

    public List<TestWrapper> generateWrapper(XJ4TestClass testClass, FrameworkMethod method, Object target) {
        return getMethodWrapperSource().generateWrapper(testClass, method, target);
    }

    public List<TestWrapper> generateWrapper(XJ4TestClass testClass) {
        return getClassWrapperSource().generateWrapper(testClass);
    }

    public void validate(XJ4TestClass testClass, List<Throwable> errors) {
        getTestClassValidator().validate(testClass, errors);
    }
}
