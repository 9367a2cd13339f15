// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;

/** Creates the sockets of a protocol. */
@FunctionalInterface
public interface ProtocolSocketFactory {

	/** Creates a socket bound to the local address and connected to the host. */
	Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException;
}
