/*
 * Setup and teardown pair; doAfter runs only if doBefore completed.
 */
package org.xj4.spi;

public interface TestWrapper {
    void doBefore() throws Throwable;
    void doAfter() throws Throwable;
}
