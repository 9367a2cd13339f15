// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.params;

import java.util.HashMap;
import java.util.Map;

import com.microsoft.tfs.core.httpclient.HostConfiguration;

/** Parameters of a connection manager. */
public class HttpConnectionManagerParams extends HttpConnectionParams {

	private int maxTotalConnections;

	private final Map<HostConfiguration, Integer> maxConnectionsPerHost = new HashMap<>();

	/** Sets the maximum number of open connections. */
	public void setMaxTotalConnections(int maxTotalConnections) {
		// Stored only, unlike the SDK, which caps connections.
		this.maxTotalConnections = maxTotalConnections;
	}

	/** Sets the maximum number of open connections to a host. */
	public void setMaxConnectionsPerHost(HostConfiguration host, int maxConnections) {
		maxConnectionsPerHost.put(host, maxConnections);
	}
}
