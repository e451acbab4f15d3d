package org.xj4;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.runners.model.FrameworkField;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;

/**
 * The test class as xj4's extensions see it. It wraps the runner's JUnit {@link TestClass}, so every
 * call hands out the same {@link Field} objects (and their accessibility) for one test class.
 */
public class XJ4TestClass {
    private TestClass testClass;

    public XJ4TestClass(TestClass testClass) {
        this.testClass = testClass;
    }

    /**
     * Unwraps JUnit's FrameworkField to the reflective Field. The list is new on every call, so
     * callers may change it.
     */
    public List<Field> getAnnotatedFields(Class<? extends Annotation> annotationClass) {
        List<Field> fields = new ArrayList<Field>();

        for (FrameworkField field : testClass.getAnnotatedFields(annotationClass)) {
            fields.add(field.getField());
        }

        return fields;
    }

    public List<FrameworkMethod> getAnnotatedMethods(Class<? extends Annotation> annotationClass) {
        // Returns JUnit's own list without copying it.
        return testClass.getAnnotatedMethods(annotationClass);
    }
}
