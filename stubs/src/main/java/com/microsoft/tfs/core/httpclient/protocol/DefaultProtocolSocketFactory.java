// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.httpclient.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;

/** Creates plain sockets. */
public class DefaultProtocolSocketFactory implements ProtocolSocketFactory {

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = new Socket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}
}
