/*
 * Hands a running lifecycle another managed field's value, looked up by a type declared with
 * Requires.
 */
package org.xj4.lifecycle;

public interface Dependencies {
    <T> T retrieve(Class<T> type);
}
