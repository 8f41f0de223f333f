package net.jaldanix.IOTcontrol;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with httpclient 4.5 taken from the class path as it is: android-all's own
 * org.apache.http classes would otherwise break DefaultHttpClient over https (s10, s30).
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				// a class entry too: package entries alone leave the sandbox cache key unchanged
				.doNotAcquireClass("org.apache.http.impl.client.DefaultHttpClient")
				.build();
	}
}
