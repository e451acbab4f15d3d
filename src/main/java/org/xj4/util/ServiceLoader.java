package org.xj4.util;

import java.util.Iterator;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.Predicate;

/**
 * The services registered for a type in META-INF/services, as Java's own ServiceLoader finds them.
 */
public class ServiceLoader<T> implements Iterable<T> {
    /**
     * The JDK loader caches the providers it creates, so iterating this instance again yields the
     * same extension objects.
     */
    private java.util.ServiceLoader<T> loader;

    public ServiceLoader(Class<T> type) {
        loader = java.util.ServiceLoader.load(type);
    }

    public Iterator<T> iterator() {
        return loader.iterator();
    }

    public T selectFirst(Predicate<? super T> predicate) {
        // Returns the first match in registration order, or null if none matches.
        return CollectionUtils.find(this, predicate);
    }
}
