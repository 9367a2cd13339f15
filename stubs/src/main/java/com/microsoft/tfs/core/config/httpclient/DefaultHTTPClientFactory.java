// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config.httpclient;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;

/** Creates HTTP clients with a connection manager of their own and no proxy. */
public class DefaultHTTPClientFactory implements HTTPClientFactory {

	private final ConnectionInstanceData connectionInstanceData;

	/** Constructor. */
	public DefaultHTTPClientFactory(ConnectionInstanceData connectionInstanceData) {
		this.connectionInstanceData = connectionInstanceData;
	}

	/** Creates the connection manager of the clients. */
	public HttpConnectionManager createConnectionManager(ConnectionInstanceData connectionInstanceData) {
		return new MultiThreadedHttpConnectionManager();
	}

	/** Creates a client. */
	public HttpClient createHTTPClient(HttpConnectionManager connectionManager,
			ConnectionInstanceData connectionInstanceData) {
		return new HttpClient(connectionManager);
	}

	/** Configures the proxy of a client (none by default). */
	public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration, HttpState httpState,
			ConnectionInstanceData connectionInstanceData) {
		// no proxy
	}

	/** Configures the parameters of a client (the defaults are kept). */
	public void configureClientParams(HttpClient httpClient, HttpClientParams params,
			ConnectionInstanceData connectionInstanceData) {
		// defaults are kept
	}
}
