/*
 * Holds one managed test-class field together with the Lifecycle objects that act on it, taken
 * from its Manage annotation or else from the first matching LifecycleProvider. Each lifecycle's
 * Requires types become dependencies, which LifecycleManager binds to other descriptors through
 * satisfyDependency; compareTo then orders descriptors so a field comes after those it needs.
 * validate collects configuration errors without throwing, and generateTestWrappers turns every
 * lifecycle into a TestWrapper whose before and after steps call start and stop, with a
 * Dependencies view that reads the bound fields from the test target.
 */
package org.xj4.lifecycle;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.ListUtils;
import org.apache.commons.collections15.Transformer;
import org.apache.commons.lang.StringUtils;
import org.xj4.XJ4TestClass;
import org.xj4.spi.TestWrapper;
import org.xj4.util.ServiceLoader;

class LifecycleDescriptor implements Comparable<LifecycleDescriptor> {
    private XJ4TestClass testClass;
    private Field field;
    /**
     * Used only when Manage names no lifecycle types, to find a provider for the field.
     */
    private ServiceLoader<LifecycleProvider> providers;
    /**
     * Union of the Requires types of all lifecycles, unmodifiable, with duplicates kept when two
     * lifecycles require the same type.
     */
    private List<Class<?>> dependentClasses;
    /**
     * Maps each required type to the descriptor whose field supplies it; empty until
     * LifecycleManager binds it, and a later binding for the same type replaces the earlier one.
     */
    private Map<Class<?>, LifecycleDescriptor> dependencyMap;
    private final List<Lifecycle> lifecycles;

    public LifecycleDescriptor(XJ4TestClass testClass, Field field, ServiceLoader<LifecycleProvider> providers) {
        this.testClass = testClass;
        this.field = field;
        this.providers = providers;
        // lifecycles must be filled first, since determineDependentClasses iterates that field.
        lifecycles = retrieveLifecycles();
        dependentClasses = determineDependentClasses();
        dependencyMap = new HashMap<Class<?>, LifecycleDescriptor>();
    }

    public List<Class<?>> getDependentClasses() {
        return dependentClasses;
    }

    /**
     * Rejects a type no lifecycle of this field declared, so the map keys stay a subset of
     * dependentClasses.
     */
    public void satisfyDependency(Class<?> type, LifecycleDescriptor descriptor) {
        if (!dependentClasses.contains(type)) {
            throw new IllegalStateException("This descriptor is not dependent on " + type.getName());
        }
        dependencyMap.put(type, descriptor);
    }

    /**
     * Calls retrieveLifecycles again rather than reusing the lifecycles field, giving one wrapper
     * per lifecycle in declaration order.
     */
    public List<TestWrapper> generateTestWrappers(Object target) {
        List<TestWrapper> wrappers = new ArrayList<TestWrapper>();

        for (Lifecycle lifecycle : retrieveLifecycles()) {
            wrappers.add(new LifecycleTestWrapper(lifecycle, target));
        }

        return wrappers;
    }

    /**
     * True when this field's declared type can be assigned to the requested type, e.g. a field
     * declared as a subclass satisfies a requirement on its superclass.
     */
    public boolean satisfiesDependency(Class<?> dependentType) {
        return dependentType.isAssignableFrom(field.getType());
    }

    /**
     * Binds one lifecycle to one test target; the target is null for class-level wrappers.
     */
    private class LifecycleTestWrapper implements TestWrapper {
        private Lifecycle lifecycle;
        private Object target;
        private Dependencies dependencies;

        private LifecycleTestWrapper(final Lifecycle lifecycle, final Object target) {
            this.lifecycle = lifecycle;
            this.target = target;
            dependencies = new Dependencies() {
                // Only this lifecycle's own Requires types may be retrieved, not those of other
                // lifecycles on the same field.
                private Collection<Class<?>> deps = Arrays.asList(determineDependentClasses(LifecycleTestWrapper.this.lifecycle));

                public <T> T retrieve(Class<T> type) {
                    if (!deps.contains(type)) {
                        throw new IllegalArgumentException(type.getName() + " was not declared as a dependency.");
                    }

                    try {
                        // Reads the supplying field from this wrapper's target, so an instance
                        // field comes from the same test object and a static field ignores the
                        // target; the field must have been made accessible.
                        return (T)dependencyMap.get(type).field.get(LifecycleTestWrapper.this.target);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException("Fields must be accessible.", e);
                    }
                }
            };
        }

        public void doBefore() throws Throwable {
            lifecycle.start(testClass, field, target, dependencies);
        }

        public void doAfter() throws Throwable {
            lifecycle.stop(testClass, field, target, dependencies);
        }
    }

    /**
     * Static fields belong to class-level wrapping, non-static ones to per-test wrapping.
     */
    public boolean isInstance() {
        return !Modifier.isStatic(field.getModifiers());
    }

    /**
     * Appends problems to errors instead of throwing; an unmanaged field stops after the first
     * message, while the other checks all run so one call can report several.
     */
    public void validate(List<Throwable> errors) {
        if (!field.isAnnotationPresent(Manage.class)) {
            errors.add(new Exception(String.format("Field %s is not managed!", field.getName())));
            return;
        }

        //Make accessible
        field.setAccessible(true);

        //Has at least one lifecycle?
        if (lifecycles.isEmpty()) {
            errors.add(new Exception(String.format("No lifecycle providers could be located for managed field %s.", field.getName())));
        }

        //Are dependencies all satisfied?
        if (!dependencyMap.keySet().containsAll(dependentClasses)) {
            // Collects the names of required types with no bound descriptor, e.g. requirements A
            // and B with only A bound yield "There are unsatisfied dependencies: " followed by B's
            // name.
            Collection<String> unsatisfiedDependencies = CollectionUtils.collect(
                CollectionUtils.subtract(dependentClasses, dependencyMap.keySet()), new Transformer<Class<?>, String>() {
                public String transform(Class<?> aClass) {
                    return aClass.getName();
                }
            });

            errors.add(new Exception(String.format("There are unsatisfied dependencies: %s", StringUtils.join(unsatisfiedDependencies, ", "))));
        }


        // Each lifecycle must support the field's level and accept its declared type, and then
        // gets its own validate call.
        boolean isStatic = Modifier.isStatic(field.getModifiers());
        for (Lifecycle lifecycle : lifecycles) {
            if (isStatic && !lifecycle.supportsClassLevel()) {
                errors.add(new Exception(String.format("Lifecycle type %s does not support static fields.", lifecycle.getClass().getName())));
            }

            if (!isStatic && !lifecycle.supportsInstanceLevel()) {
                errors.add(new Exception(String.format("Lifecycle type %s does not support instance fields.", lifecycle.getClass().getName())));
            }

            if (!lifecycle.requiredType().isAssignableFrom(field.getType())) {
                errors.add(new Exception(String.format("Lifecycle type %s only operates on fields of type %s.", lifecycle.getClass().getName(), lifecycle.requiredType())));
            }

            lifecycle.validate(errors, field);
        }
    }

    /**
     * Instantiates each declared type through its no-argument constructor, wrapping any failure in
     * IllegalArgumentException; declared types shut out providers entirely.
     */
    protected List<Lifecycle> retrieveLifecycles() {
        Class<? extends Lifecycle>[] lifecycleTypes = getLifecycleClasses();
        List<Lifecycle> lifecycles = new ArrayList<Lifecycle>();

        for (Class<? extends Lifecycle> lifecycleType : lifecycleTypes) {
            try {
                lifecycles.add(lifecycleType.newInstance());
            } catch (Exception ex) {
                throw new IllegalArgumentException(
                    "Lifecycle type " + lifecycleType.getName() + "is not instantiable.", ex);
            }
        }

        //If there are no lifecycles declared, use a provider if available.
        if (lifecycleTypes.length == 0) {
            // selectFirst with the selector picks a provider whose canHandle accepts this field; a
            // null result leaves the list empty, which validate reports.
            LifecycleProvider provider = providers.selectFirst(new LifecycleProviderSelector(field));
            if (provider != null) {
                lifecycles.addAll(provider.handle(field));
            }
        }

        return lifecycles;
    }

    private List<Class<?>> determineDependentClasses() {
        List<Class<?>> dependentClasses = new ArrayList<Class<?>>();

        for (Lifecycle lifecycle : lifecycles) {
            Collections.addAll(dependentClasses, determineDependentClasses(lifecycle));
        }

        return ListUtils.unmodifiableList(dependentClasses);
    }

    /**
     * Requires is inherited, so a lifecycle subclass keeps its superclass's requirements; no
     * annotation means no dependencies.
     */
    private Class<?>[] determineDependentClasses(Lifecycle lifecycle) {
        if (lifecycle.getClass().isAnnotationPresent(Requires.class)) {
            Requires requires = lifecycle.getClass().getAnnotation(Requires.class);
            return requires.value();
        }
        return new Class<?>[0];
    }

    /**
     * value wins when non-empty, otherwise the deprecated lifecycle element is used; a missing
     * annotation yields no types.
     */
    private Class<? extends Lifecycle>[] getLifecycleClasses() {
        Manage manage = field.getAnnotation(Manage.class);

        if (manage == null) {
            return new Class[]{};
        }

        if (manage.value().length != 0) {
            return manage.value();
        }

        return manage.lifecycle();
    }

    /**
     * Puts depended-on descriptors first: if A depends on B, A.compareTo(B) finds only
     * thisDependent true and returns 1, placing A after B. Unrelated descriptors fall back to
     * depth difference, so depth 0 sorts before depth 2 (0 - 2 = -2).
     */
    public int compareTo(LifecycleDescriptor lifecycleDescriptor) {
        boolean otherDependent = lifecycleDescriptor.dependsOn(this, null);
        boolean thisDependent = this.dependsOn(lifecycleDescriptor, null);

        if (otherDependent) {
            if (thisDependent) {
                throw new IllegalStateException("There is a mutual dependency issue - seems like this situation should have already caused a CircularDependencyException - an xj4 developer should check the code.");
            } else {
                return -1;
            }
        } else if (thisDependent) {
            return 1;
        } else {
            return depth() - lifecycleDescriptor.depth();
        }
    }

    //Longest chain of dependencies below this descriptor: greater than that of each it depends on.
    private int depth() {
        int depth = 0;
        for (LifecycleDescriptor dep : dependencyMap.values()) {
            depth = Math.max(depth, dep.depth() + 1);
        }
        return depth;
    }

    /**
     * Checks direct bindings first, then recurses depth-first through each bound descriptor;
     * depStack holds the current path, so reaching a descriptor already on it raises
     * CircularDependencyException.
     */
    public boolean dependsOn(LifecycleDescriptor lifecycleDescriptor, Stack<LifecycleDescriptor> depStack) {
        //Check for circular dependency
        if (depStack != null && depStack.contains(this)) {
            throw new CircularDependencyException(this, depStack);
        }

        //Check to see if it is directly dependent
        if (dependencyMap.containsValue(lifecycleDescriptor)) {
            return true;
        }

        //If not directly dependent, we can do indirect deps
        if (depStack == null) {
            depStack = new Stack<LifecycleDescriptor>();
        }

        // finally pops on every exit, including an early true or an exception, keeping the shared
        // stack equal to the caller's path.
        try {
            depStack.push(this);
            for (LifecycleDescriptor dep : dependencyMap.values()) {
                if (dep.dependsOn(lifecycleDescriptor, depStack)) {
                    return true;
                }
            }
        } finally {
            depStack.pop();
        }

        return false;
    }
}
