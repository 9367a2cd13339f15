// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config;

import java.util.Locale;
import java.util.TimeZone;

import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;

/** Provides the HTTP client factory and file stores of connections. */
public abstract class DefaultConnectionAdvisor {

	private final Locale locale;

	private final TimeZone timeZone;

	/** Constructor. */
	protected DefaultConnectionAdvisor(Locale locale, TimeZone timeZone) {
		this.locale = locale;
		this.timeZone = timeZone;
	}

	/** Returns the factory of the HTTP clients of a connection. */
	public HTTPClientFactory getHTTPClientFactory(ConnectionInstanceData instanceData) {
		return new DefaultHTTPClientFactory(instanceData);
	}

	/** Returns the stores the client of a connection keeps its files in. */
	public abstract PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData);
}
