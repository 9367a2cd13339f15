// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Connection manager that can be shared by threads. */
public class MultiThreadedHttpConnectionManager implements HttpConnectionManager {

	private final HttpConnectionManagerParams params = new HttpConnectionManagerParams();

	@Override
	public HttpConnectionManagerParams getParams() {
		return params;
	}

	@Override
	public synchronized void shutdown() {
		// this stand-in opens no connections
	}
}
