// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.params;

/** Parameters of HTTP connections. */
public class HttpConnectionParams {

	private int connectionTimeout;

	/** Returns the connect timeout in milliseconds (0: none). */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/** Sets the connect timeout in milliseconds. */
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
}
