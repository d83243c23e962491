/*
 * A Robolectric runner whose class loader configuration is built per test method. It changes two
 * things: the app's org.apache.http classes are loaded in place of the android-all copies, and
 * each method gets a configuration of its own.
 */
package com.elrilix.mobile.mobileauth;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the app's own Apache HttpClient: android-all holds a few
 * org.apache.http classes of another version, which Robolectric would otherwise prefer. Each test
 * gets a sandbox of its own, so that it starts, as a fresh process does, with the app's static fields
 * unset.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // The configuration starts from Robolectric's own configuration for the method and adds
        // two exclusions.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("fresh.process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
