// Stand-in for the Microsoft TFS SDK for Java (not served by Maven Central): only the members Melnevo uses; it reaches no server.
package com.microsoft.tfs.core.config.httpclient.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;

/** Creates TLS sockets with the JVM's default trust settings. */
public class DefaultSSLProtocolSocketFactory implements ProtocolSocketFactory {

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		Socket socket = SSLSocketFactory.getDefault().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}
}
