/*
 * Changes only the class loader configuration; everything else is Robolectric's default runner
 * behaviour.
 */
package com.bravefen.peekapark;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving org.apache.http to the test class path: android-all's old copies
 * of it would break httpclient 4.5 inside the sandbox.
 */
public class PeekRunner extends RobolectricTestRunner {
    public PeekRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starts from the default configuration for the test method and adds one exclusion.
        // Classes under org.apache.http are then loaded from the test class path instead of being
        // instrumented.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http").build();
    }
}
