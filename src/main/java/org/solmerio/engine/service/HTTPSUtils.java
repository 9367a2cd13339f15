/*
 * Adds an HTTPS connector to a Jetty server, using the Conscrypt OpenSSL provider and the
 * keystore, certificate alias, port and bind host from the given configuration. Each TLS
 * connection picks HTTP/2 or HTTP/1.1 through ALPN.
 */
package org.solmerio.engine.service;

import java.io.File;
import java.net.URI;
import java.security.Security;

import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.conscrypt.OpenSSLProvider;
import org.eclipse.jetty.alpn.server.ALPNServerConnectionFactory;
import org.eclipse.jetty.http2.HTTP2Cipher;
import org.eclipse.jetty.http2.server.HTTP2ServerConnectionFactory;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Utility class for setting up https on a server.
 */
public class HTTPSUtils {

	/**
	 * System property for configuring whether we should allow weak ciphers.
	 */
	private static final String WEAK_CIPHER_SYSTEM_PROPERTY = "com.melnevo.ssl.allow-weak-ciphers";

	/**
	 * Enables HTTPS on the server.
	 */
	public static void enableHTTPS(Server server, ServerConfiguration serverConfiguration) {
		// Registers the provider that the "Conscrypt" name below refers to, so this must run
		// before the SSL context is created.
		Security.addProvider(new OpenSSLProvider());

		SslContextFactory sslContextFactory = new SslContextFactory();
		sslContextFactory.setProvider("Conscrypt");

		// Boolean.getBoolean is true only when the system property is set to "true", ignoring
		// case.
		if (Boolean.getBoolean(WEAK_CIPHER_SYSTEM_PROPERTY)) {
			// Calling this with no arguments empties the exclusion list, so suites that Jetty
			// excludes by default become usable.
			sslContextFactory.setExcludeCipherSuites();
		}

		// The keystore path is turned into a file URI, for example "conf/keystore" becomes an
		// absolute "file:" URI.
		File keystoreFile = new File(FileSystemUtils.normalizeSeparators(serverConfiguration.getKeyStorePath()));
		URI keystoreUri = keystoreFile.toURI();
		sslContextFactory.setKeyStorePath(keystoreUri.toString());
		sslContextFactory.setKeyStorePassword(serverConfiguration.getKeyStorePassword());
		sslContextFactory.setCertAlias(serverConfiguration.getCertificateAlias());

		ConnectionFactory httpConnectionFactory;
		ALPNServerConnectionFactory alpn;
		HTTP2ServerConnectionFactory h2;
		HttpConfiguration config = new HttpConfiguration();
		config.setSendServerVersion(false);
		int httpsPort = serverConfiguration.getHttpsPort();
		config.setSecurePort(httpsPort);
		config.addCustomizer(new SecureRequestCustomizer());
		httpConnectionFactory = new HttpConnectionFactory(config);
		h2 = new HTTP2ServerConnectionFactory(config);
		alpn = new ALPNServerConnectionFactory();
		// Clients that do not negotiate through ALPN fall back to HTTP/1.1.
		alpn.setDefaultProtocol(httpConnectionFactory.getProtocol());

		// Sorts the cipher suites so that those HTTP/2 accepts come first.
		sslContextFactory.setCipherComparator(HTTP2Cipher.COMPARATOR);

		SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(sslContextFactory, alpn.getProtocol());

		// Factory order sets the protocol chain: TLS hands off to ALPN, which chooses h2 or
		// HTTP/1.1.
		ServerConnector sslConnector = new ServerConnector(server, sslConnectionFactory,
				alpn, h2, httpConnectionFactory);

		sslConnector.setPort(httpsPort);

		String hostname = serverConfiguration.getBindHostname();
		// With no hostname configured, the connector keeps Jetty's default bind host.
		if (!StringUtils.isEmpty(hostname)) {
			sslConnector.setHost(hostname);
		}

		server.addConnector(sslConnector);
	}
}
