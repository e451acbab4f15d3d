/*
 * Accepts a provider when its canHandle approves the field fixed at construction;
 * LifecycleDescriptor passes it to ServiceLoader.selectFirst.
 */
package org.xj4.lifecycle;

import java.lang.reflect.Field;

import org.apache.commons.collections15.Predicate;

class LifecycleProviderSelector implements Predicate<LifecycleProvider> {
    private Field field;

    public LifecycleProviderSelector(Field field) {
        this.field = field;
    }

    public boolean evaluate(LifecycleProvider lifecycleProvider) {
        return lifecycleProvider.canHandle(field);
    }
}
