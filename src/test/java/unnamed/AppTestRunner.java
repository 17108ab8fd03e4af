package unnamed;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the app's tests. Robolectric loads every javax.* class outside its
 * sandbox, so the runtime's javax.microedition classes (MIDlet, MIDPHelper) would see other copies
 * of the app's classes; this runner loads them inside the sandbox like the rest of the app.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(final Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(final FrameworkMethod method) {
        // The default configuration is the base, so every other setting is kept.
        return new Configuration(new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)));
    }

    static final class Configuration extends InstrumentationConfiguration {
        Configuration(final InstrumentationConfiguration.Builder b) {
            // The builder fields are passed in the order the superclass constructor declares them.
            super(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages, b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument, b.packagesToNotInstrument, b.classesToNotInstrumentRegex);
        }

        @Override
        public boolean shouldAcquire(final String name) {
            // The trailing dot limits this to javax.microedition packages. Other javax classes
            // stay outside the sandbox.
            return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
        }

        /**
         * Sandboxes are shared by equal configurations; one made for the plain runner must not be.
         */
        @Override
        public boolean equals(final Object other) {
            // A Configuration never equals the plain runner's configuration, so the two never
            // share a sandbox.
            return other instanceof Configuration && super.equals(other);
        }

        @Override
        public int hashCode() {
            // The +1 moves the hash away from the plain configuration's. Equal Configurations
            // still get equal hashes.
            return super.hashCode() + 1;
        }
    }
}
