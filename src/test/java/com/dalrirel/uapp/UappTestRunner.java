/*
 * Runs each test class under Robolectric with StubServer started when the runner is built. It also
 * keeps the com.dalrirel.stubserver package out of Robolectric's instrumenting class loader, so
 * the tests and the app code reach one shared set of server classes and their static state.
 */
package com.dalrirel.uapp;

import com.dalrirel.stubserver.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric with the server stand-in up; the stand-in is loaded outside the sandbox, once per JVM. */
public class UappTestRunner extends RobolectricTestRunner {

    public UappTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.start();
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on the default configuration so Robolectric's own rules stay in place. Classes
        // under doNotAcquirePackage are left to the parent loader instead of being reloaded in
        // each sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.dalrirel.stubserver")
                .build();
    }
}
