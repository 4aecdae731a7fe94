package com.evrinex.homestyler;

import java.lang.reflect.InvocationTargetException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.SandboxTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner with the app's Apache HttpClient 4.5: android-all carries a few old
 * org.apache.http classes that would otherwise hide the library's (as a device's boot class path
 * would hide them from an app that does not repackage the library). Each test ends once the app is
 * quiet ({@link Host#awaitQuiet()}), before its @After methods, so that no test's background work
 * reaches them or the next test.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Leaves org.apache.http to the parent class loader, which finds the library on the test
        // class path instead of android-all's copies.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected SandboxTestRunner.HelperTestRunner getHelperTestRunner(Class<?> bootstrappedTestClass) throws InitializationError {
        return new HelperTestRunner(bootstrappedTestClass) {
            @Override
            protected Statement withAfters(FrameworkMethod method, Object target, Statement statement) {
                // Wrapping the test statement inside withAfters makes awaitQuiet run before the
                // @After methods.
                return super.withAfters(method, target, new Statement() {
                    @Override
                    public void evaluate() throws Throwable {
                        Throwable failure = null;
                        // A test failure is held so that awaitQuiet still runs.
                        try {
                            statement.evaluate();
                        } catch (Throwable t) {
                            failure = t;
                        }
                        // Reflection is used because Host.class here comes from the runner's class
                        // loader, not the test's.
                        try {
                            // the Host that the test ran with, as the test's sandbox loaded it
                            target.getClass().getClassLoader().loadClass(Host.class.getName()).getMethod("awaitQuiet").invoke(null);
                        } catch (InvocationTargetException e) {
                            // The test's own failure wins; awaitQuiet's is reported only when the
                            // test passed.
                            if (failure == null) failure = e.getCause();
                        }
                        // Thrown after the wait; the @After methods still run afterwards either
                        // way.
                        if (failure != null) throw failure;
                    }
                });
            }
        };
    }
}
