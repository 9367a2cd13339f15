// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient;

/** Host and proxy a client connects to. */
public class HostConfiguration {

	/** Configuration that stands for any host. */
	public static final HostConfiguration ANY_HOST_CONFIGURATION = new HostConfiguration();

	private ProxyHost proxyHost;

	/** Sets the proxy. */
	public synchronized void setProxyHost(ProxyHost proxyHost) {
		this.proxyHost = proxyHost;
	}
}
