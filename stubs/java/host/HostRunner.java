package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import videoserver.VideoServerStub;

/**
 * HOST PART: Robolectric as the app's Android. On a phone the org.apache.http classes come whole
 * with Android's legacy Apache library; here httpclient's own are used, not android-all's partial
 * ones. The stand-in server starts with it and stays outside the sandbox, one per JVM.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // before any sandbox installs its own TLS provider
            VideoServerStub.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("videoserver.")
                .build();
    }
}
