// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

/** HTTP client of the TFS SDK. */
public class HttpClient {

	private final HttpConnectionManager connectionManager;

	/** Constructor. */
	public HttpClient(HttpConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
}
