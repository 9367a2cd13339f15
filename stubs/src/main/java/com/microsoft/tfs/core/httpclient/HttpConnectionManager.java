// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;

/** Manages the HTTP connections of clients. */
public interface HttpConnectionManager {

	/** Returns the parameters. */
	HttpConnectionManagerParams getParams();

	/** Closes all connections. */
	void shutdown();
}
