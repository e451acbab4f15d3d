/*
 * Plugs lifecycle management into the extension base by returning a single LifecycleManager for
 * all three roles: per-method wrappers, per-class wrappers and test-class validation. That one
 * manager, with its one provider loader, serves every call made through this provider.
 */
package org.xj4.lifecycle;

import org.xj4.spi.ClassWrapperSource;
import org.xj4.spi.MethodWrapperSource;
import org.xj4.spi.TestClassValidator;
import org.xj4.spi.XJ4ExtensionProviderBase;

public class LifecycleExtensionProvider extends XJ4ExtensionProviderBase {
    private LifecycleManager lifecycleManager = new LifecycleManager();

    @Override
    protected MethodWrapperSource getMethodWrapperSource() {
        return lifecycleManager;
    }

    @Override
    protected ClassWrapperSource getClassWrapperSource() {
        return lifecycleManager;
    }

    @Override
    protected TestClassValidator getTestClassValidator() {
        return lifecycleManager;
    }
}
