/*
 * Signals a dependency cycle among managed fields; LifecycleDescriptor.dependsOn throws it on
 * revisiting a descriptor.
 */
package org.xj4.lifecycle;

import java.util.Stack;

public class CircularDependencyException extends RuntimeException {
    CircularDependencyException(LifecycleDescriptor lifecycleDescriptor, Stack<LifecycleDescriptor> depStack) {
        super("Circular dependency issue...");
    }
}
