/*
 * The Robolectric runner of the start (UnityHost) and of the tests. android-all ships a few old
 * org.apache.http classes; inside the sandbox they would hide httpclient's, and the AWS SDK then
 * fails (NoSuchFieldError INSTANCE in SSLConnectionSocketFactory). The classpath's httpclient and
 * httpcore (listed before android-all in the pom) keep them.
 */
package jp.cyriria.host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class AppTestRunner extends RobolectricTestRunner {

    static final String[] ANDROID_ALL_APACHE_HTTP = {
        "org.apache.http.conn.ConnectTimeoutException",
        "org.apache.http.conn.scheme.HostNameResolver",
        "org.apache.http.conn.scheme.LayeredSocketFactory",
        "org.apache.http.conn.scheme.SocketFactory",
        "org.apache.http.conn.ssl.AbstractVerifier",
        "org.apache.http.conn.ssl.AllowAllHostnameVerifier",
        "org.apache.http.conn.ssl.BrowserCompatHostnameVerifier",
        "org.apache.http.conn.ssl.SSLSocketFactory",
        "org.apache.http.conn.ssl.StrictHostnameVerifier",
        "org.apache.http.conn.ssl.X509HostnameVerifier",
        "org.apache.http.params.CoreConnectionPNames",
        "org.apache.http.params.HttpConnectionParams",
        "org.apache.http.params.HttpParams",
    };

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder =
                new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        // doNotAcquireClass is part of the configuration's key, so no sandbox is shared with a
        // configuration that lacks it
        for (String name : ANDROID_ALL_APACHE_HTTP) {
            builder.doNotAcquireClass(name);
        }
        return builder.build();
    }
}
