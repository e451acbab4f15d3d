/*
 * Turns the Manage-annotated fields and PreemptLifecycle methods of a test class into TestWrappers
 * and validation errors. Each entry point rebuilds descriptors through generateDescriptors, which
 * creates one LifecycleDescriptor per managed field, binds each required type to the first
 * descriptor whose field can supply it, and sorts them so suppliers precede dependents. Wrapper
 * generation keeps only static members for the class level, with a null target, or non-static
 * members for each test method with its test object, placing preemption wrappers ahead of field
 * lifecycles.
 */
package org.xj4.lifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.runners.model.FrameworkMethod;
import org.xj4.XJ4TestClass;
import org.xj4.spi.ClassWrapperSource;
import org.xj4.spi.MethodWrapperSource;
import org.xj4.spi.TestClassValidator;
import org.xj4.spi.TestWrapper;
import org.xj4.util.ServiceLoader;

class LifecycleManager implements ClassWrapperSource, MethodWrapperSource, TestClassValidator  {
    private final static Log logger = LogFactory.getLog(LifecycleManager.class);

    /**
     * One loader shared by every descriptor this manager builds.
     */
    private ServiceLoader<LifecycleProvider> providers = new ServiceLoader<LifecycleProvider>(LifecycleProvider.class);

    /**
     * Wrappers depend only on the class and target, not on which test method is about to run.
     */
    public List<TestWrapper> generateWrapper(XJ4TestClass testClass, FrameworkMethod method, Object target) {
        return generateWrappers(testClass, LifecycleType.INSTANCE, target);
    }

    public List<TestWrapper> generateWrapper(XJ4TestClass testClass) {
        return generateWrappers(testClass, LifecycleType.CLASS, null);
    }

    /**
     * A PreemptLifecycle method must be public, void and take no arguments; its own static
     * modifier is passed as the expected one, so static and instance methods both pass that check.
     */
    public void validate(XJ4TestClass testClass, List<Throwable> errors) {
        for (LifecycleDescriptor descriptor : generateDescriptors(testClass)) {
            descriptor.validate(errors);
        }

        for (FrameworkMethod method : testClass.getAnnotatedMethods(PreemptLifecycle.class)) {
            method.validatePublicVoidNoArg(Modifier.isStatic(method.getMethod().getModifiers()), errors);
        }
    }

    protected List<LifecycleDescriptor> generateDescriptors(XJ4TestClass testClass) {
        List<LifecycleDescriptor> descriptors = new ArrayList<LifecycleDescriptor>();

        for (Field field : retrieveManagedFields(testClass)) {
            descriptors.add(new LifecycleDescriptor(testClass, field, providers));
        }

        for (LifecycleDescriptor target : descriptors) {
            // For each required type the first descriptor in field order whose type fits is bound
            // and the search stops; a type with no match stays unbound and is reported by
            // validate.
            for (Class<?> dependentType : target.getDependentClasses()) {
                for (LifecycleDescriptor candidate : descriptors) {
                    if (candidate.satisfiesDependency(dependentType)) {
                        target.satisfyDependency(dependentType, candidate);
                        break;
                    }
                }
            }
        }

        // Needs the bindings in place, since compareTo reads them; a cycle surfaces here as
        // CircularDependencyException.
        Collections.sort(descriptors);

        return descriptors;
    }

    protected List<TestWrapper> generateWrappers(XJ4TestClass testClass, LifecycleType lifecycleType, Object target) {
        // Starts from the preemption wrappers so the returned list holds them first.
        List<TestWrapper> wrappers = generateCustomTestWrapper(testClass, lifecycleType, target);

        for (LifecycleDescriptor descriptor : generateDescriptors(testClass)) {
            if (lifecycleType.supports(descriptor)) {
                wrappers.addAll(descriptor.generateTestWrappers(target));
            }
        }

        return wrappers;
    }

    protected List<Field> retrieveManagedFields(XJ4TestClass testClass) {
        List<Field> fields = testClass.getAnnotatedFields(Manage.class);
        logger.debug("Found " + fields.size() + " managed fields.");

        return fields;
    }

    /**
     * Splits work by static-ness: CLASS takes static fields and methods, INSTANCE the rest, for
     * both descriptors and preemption methods.
     */
    protected static enum LifecycleType {
        CLASS {
            @Override
            public boolean supports(LifecycleDescriptor descriptor) {
                return !descriptor.isInstance();
            }

            @Override
            public boolean supports(FrameworkMethod frameworkMethod) {
                return Modifier.isStatic(frameworkMethod.getMethod().getModifiers());
            }
        },
        INSTANCE {
            @Override
            public boolean supports(LifecycleDescriptor descriptor) {
                return descriptor.isInstance();
            }

            @Override
            public boolean supports(FrameworkMethod frameworkMethod) {
                return !Modifier.isStatic(frameworkMethod.getMethod().getModifiers());
            }
        };

        public abstract boolean supports(LifecycleDescriptor descriptor);
        public abstract boolean supports(FrameworkMethod frameworkMethod);
    }

    //Used to handle custom preemption
    protected List<TestWrapper> generateCustomTestWrapper(XJ4TestClass testClass, LifecycleType lifecycleType, Object target) {
        List<FrameworkMethod> methods = testClass.getAnnotatedMethods(PreemptLifecycle.class);
        List<TestWrapper> wrappers = new ArrayList<TestWrapper>();

        for (FrameworkMethod method : methods) {
            if (lifecycleType.supports(method)) {
                wrappers.add(new CustomTestWrapper(method, target));
            }
        }

        return wrappers;
    }

    /**
     * Runs a PreemptLifecycle method, with no arguments, in the phases its annotation lists.
     */
    private class CustomTestWrapper implements TestWrapper {
        private FrameworkMethod method;
        private Object target;

        private CustomTestWrapper(FrameworkMethod method, Object target) {
            this.method = method;
            this.target = target;
        }

        public void doBefore() throws Throwable {
            if (valid(PreemptLifecycle.ConditionType.BEFORE)) {
                // invokeExplosively rethrows the method's own exception rather than a reflection
                // wrapper.
                method.invokeExplosively(target, new Object[]{});
            }
        }

        public void doAfter() throws Throwable {
            if (valid(PreemptLifecycle.ConditionType.AFTER)) {
                method.invokeExplosively(target, new Object[]{});
            }
        }

        /**
         * True when the annotation's value array contains the phase; e.g. {BEFORE} runs the method
         * in doBefore only.
         */
        private boolean valid(PreemptLifecycle.ConditionType type) {
            for (PreemptLifecycle.ConditionType condType : method.getAnnotation(PreemptLifecycle.class).value()) {
                if (condType == type) {
                    return true;
                }
            }

            return false;
        }
    }
}
