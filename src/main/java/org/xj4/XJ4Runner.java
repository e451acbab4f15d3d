package org.xj4;

import java.util.ArrayList;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.MultipleFailureException;
import org.junit.runners.model.Statement;
import org.xj4.spi.TestWrapper;
import org.xj4.spi.XJ4ExtensionProviderBase;
import org.xj4.util.ServiceLoader;

/**
 * Runs a JUnit 4 test class with every {@link XJ4ExtensionProviderBase} registered as a service:
 * their validation errors refuse the class before any test runs, and their wrappers run around
 * each test (outside {@code @Before}/{@code @After}) and around the class (outside
 * {@code @BeforeClass}/{@code @AfterClass}).
 */
public class XJ4Runner extends BlockJUnit4ClassRunner {
    //Set lazily: JUnit validates the class from its constructor, before this class's fields are set.
    private ServiceLoader<XJ4ExtensionProviderBase> extensions;

    public XJ4Runner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void collectInitializationErrors(List<Throwable> errors) {
        // JUnit's own errors are collected first, so extension errors are numbered after them in
        // the refusal message.
        super.collectInitializationErrors(errors);

        for (XJ4ExtensionProviderBase extension : extensions()) {
            // This runs from the superclass constructor, which is why extensions() loads the
            // services lazily.
            extension.validate(xj4TestClass(), errors);
        }
    }

    @Override
    protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
        List<TestWrapper> wrappers = new ArrayList<TestWrapper>();

        for (XJ4ExtensionProviderBase extension : extensions()) {
            // Extensions are asked in service order, so the first extension's wrappers run
            // outermost.
            wrappers.addAll(extension.generateWrapper(xj4TestClass(), method, target));
        }

        // Wrapping the result of super.withAfters puts each doBefore ahead of @Before and each
        // doAfter after @After.
        return wrap(wrappers, super.withAfters(method, target, statement));
    }

    @Override
    protected Statement withAfterClasses(Statement statement) {
        List<TestWrapper> wrappers = new ArrayList<TestWrapper>();

        for (XJ4ExtensionProviderBase extension : extensions()) {
            wrappers.addAll(extension.generateWrapper(xj4TestClass()));
        }

        // Wrapping the result of super.withAfterClasses keeps class wrappers outside @BeforeClass
        // and @AfterClass.
        return wrap(wrappers, super.withAfterClasses(statement));
    }

    private ServiceLoader<XJ4ExtensionProviderBase> extensions() {
        if (extensions == null) {
            extensions = new ServiceLoader<XJ4ExtensionProviderBase>(XJ4ExtensionProviderBase.class);
        }
        return extensions;
    }

    private XJ4TestClass xj4TestClass() {
        // A new wrapper per call is cheap, since every one wraps the same JUnit TestClass.
        return new XJ4TestClass(getTestClass());
    }

    //Runs each doBefore in order, then the statement, then doAfter in reverse for each doBefore that completed.
    private Statement wrap(final List<TestWrapper> wrappers, final Statement statement) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                List<Throwable> errors = new ArrayList<Throwable>();
                // Counts only the doBefore calls that returned, so a wrapper whose doBefore threw
                // never gets doAfter.
                int started = 0;

                try {
                    for (TestWrapper wrapper : wrappers) {
                        wrapper.doBefore();
                        started++;
                    }
                    statement.evaluate();
                } catch (Throwable t) {
                    // A failing doBefore skips the remaining doBefore calls and the statement, but
                    // the wrappers that started are still stopped below.
                    errors.add(t);
                }

                for (int i = started - 1; i >= 0; i--) {
                    try {
                        wrappers.get(i).doAfter();
                    } catch (Throwable t) {
                        errors.add(t);
                    }
                }

                // Throws nothing when empty, the one error as is when there is one, and a
                // MultipleFailureException otherwise.
                MultipleFailureException.assertEmpty(errors);
            }
        };
    }
}
