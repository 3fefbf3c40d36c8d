/*
 * Robolectric runner that starts from the default class-loader configuration for each test but
 * leaves the com.king package out of instrumentation. Robolectric therefore does not rewrite those
 * classes, and their native methods bind to libgame.
 */
package com.king;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Leaves com.king uninstrumented, so its native methods reach the engine stand-in (libgame). */
public class EngineTestRunner extends RobolectricTestRunner {
    public EngineTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotInstrumentPackage("com.king")
                .build();
    }
}
