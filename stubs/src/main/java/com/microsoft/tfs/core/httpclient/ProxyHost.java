// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

/** A proxy server. */
public record ProxyHost(String hostname, int port) {

	/** Proxy at the default port. */
	public ProxyHost(String hostname) {
		this(hostname, -1);
	}
}
