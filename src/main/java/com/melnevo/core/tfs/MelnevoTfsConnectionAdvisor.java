/*
 * Gives the TFS Java API one connection advisor for the whole process. Its HTTP client factories,
 * one per key of server URI and credentials, all return a single shared multi-threaded connection
 * manager whose shutdown does nothing. Clients from those factories register plain and SSL socket
 * factories, take a proxy from the scheme's proxyHost and proxyPort system properties, and send a
 * user agent that names the version and host. overwriteSslContext only changes which socket
 * factory is used if it runs before the first getInstance. The persistence stores live under a
 * tfs-data folder, which is wiped when the advisor is created.
 */
package com.melnevo.core.tfs;

import com.microsoft.tfs.core.config.ConnectionInstanceData;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.internal.DefaultSSLProtocolSocketFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.httpclient.HostConfiguration;
import com.microsoft.tfs.core.httpclient.HttpClient;
import com.microsoft.tfs.core.httpclient.HttpConnectionManager;
import com.microsoft.tfs.core.httpclient.HttpState;
import com.microsoft.tfs.core.httpclient.MultiThreadedHttpConnectionManager;
import com.microsoft.tfs.core.httpclient.ProxyHost;
import com.microsoft.tfs.core.httpclient.params.HttpClientParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionManagerParams;
import com.microsoft.tfs.core.httpclient.params.HttpConnectionParams;
import com.microsoft.tfs.core.httpclient.protocol.DefaultProtocolSocketFactory;
import com.microsoft.tfs.core.httpclient.protocol.Protocol;
import com.microsoft.tfs.core.httpclient.protocol.ProtocolSocketFactory;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;
import com.microsoft.tfs.core.persistence.VersionedVendorFilesystemPersistenceStore;
import com.melnevo.core.migration.EMelnevoVersion;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * {@link DefaultConnectionAdvisor} that replaces the HTTP connection handling system of the TFS Java API with a
 * Melnevo specific one. All HTTP client factories created by this advisor share one connection manager, and the
 * HTTP clients send a Melnevo specific user agent.
 */
public class MelnevoTfsConnectionAdvisor extends DefaultConnectionAdvisor {

	/**
	 * Created lazily by getInstance and kept for the rest of the process.
	 */
	private static MelnevoTfsConnectionAdvisor instance;

	/**
	 * Built once when the class loads, so the host name is read at that moment.
	 */
	static final String USER_AGENT = "Melnevo/" + EMelnevoVersion.CURRENT_VERSION +
			" (" + SystemUtils.getHostName() + ")";

	/**
	 * Set by overwriteSslContext. The constructor checks it once; createSocketWithCustomSslContext
	 * reads it again for every socket.
	 */
	private static SSLContext customSslContext = null;

	/**
	 * Keyed by getConnectionInstanceDataKey, so instance data with the same URI and credentials
	 * text reuse one factory. It is only accessed inside the synchronized getHTTPClientFactory.
	 */
	private final Map<String, HTTPClientFactory> httpClientFactories = new HashMap<>();

	/**
	 * A http connection manager that has a no-op shutdown method, so that the TFS api cannot close the shared
	 * connections.
	 */
	private final HttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager() {
		@Override
		public synchronized void shutdown() {
			// no-op
		}
	};
	private final ProtocolSocketFactory socketFactory = new DefaultProtocolSocketFactory();
	/**
	 * Not final because the constructor may replace it with one built on the custom SSL context.
	 */
	private ProtocolSocketFactory sslSocketFactory = new DefaultSSLProtocolSocketFactory();
	/**
	 * Created together with the advisor, which is when the tfs-data folder gets deleted.
	 */
	private final MelnevoPersistenceStoreProvider persistenceStoreProvider = new MelnevoPersistenceStoreProvider();

	private MelnevoTfsConnectionAdvisor() {
		super(Locale.getDefault(), TimeZone.getDefault());
		if (customSslContext != null) {
			sslSocketFactory = MelnevoTfsConnectionAdvisor::createSocketWithCustomSslContext;
		}

		HttpConnectionManagerParams params = connectionManager.getParams();
		// Each limit can be overridden by a JVM system property. Integer.getInteger falls back to
		// the default when the property is missing or not an integer, giving 40 connections in
		// total and 10 per host.
		params.setMaxTotalConnections(Integer.getInteger("com.microsoft.tfs.core.maxTotalConnections", 40));
		params.setMaxConnectionsPerHost(HostConfiguration.ANY_HOST_CONFIGURATION,
				Integer.getInteger("com.microsoft.tfs.core.maxConnectionsPerHost", 10));
		// The property is in seconds and the manager expects milliseconds, so the default of 30
		// becomes 30000.
		params.setConnectionTimeout(Integer.getInteger("com.microsoft.tfs.core.connectTimeoutSeconds", 30) * 1000);
	}

	private static Socket createSocketWithCustomSslContext(String host, int port, InetAddress localAddress,
														   int localPort, HttpConnectionParams params) throws IOException {
		// The socket is created unconnected, so that binding and a timed connect can be done here.
		Socket socket = customSslContext.getSocketFactory().createSocket();
		// If localAddress is null and localPort is 0, InetSocketAddress binds to the wildcard
		// address and an ephemeral port.
		socket.bind(new InetSocketAddress(localAddress, localPort));

		int timeout = params.getConnectionTimeout();
		// Takes the timeout from the supplied params. Socket.connect treats 0 as no timeout.
		socket.connect(new InetSocketAddress(host, port), timeout);

		return socket;
	}

	/**
	 * Synchronized so that concurrent first calls still create only one advisor.
	 */
	synchronized public static MelnevoTfsConnectionAdvisor getInstance() {
		if (instance == null) {
			instance = new MelnevoTfsConnectionAdvisor();
		}
		return instance;
	}

    /**
     * If a custom context was set before the advisor was built, sockets read this field each time,
     * so a later call changes the context they use. If none was set by then, later calls leave the
     * existing instance on the default SSL factory.
     */
    public static void overwriteSslContext(SSLContext sslContext) {
        // Use a separately created SSLContext with custom configuration.
        customSslContext = sslContext;
    }

	@Override
	public synchronized HTTPClientFactory getHTTPClientFactory(final ConnectionInstanceData instanceData) {
		String instanceDataHash = getConnectionInstanceDataKey(instanceData);
		HTTPClientFactory clientFactory = httpClientFactories.get(instanceDataHash);
		if (clientFactory == null) {
			clientFactory = new MelnevoHttpClientFactory(instanceData);
			httpClientFactories.put(instanceDataHash, clientFactory);
		}
		return clientFactory;
	}

	/**
	 * Without credentials the key is just the URI string. With credentials it is
	 * credentials.toString() + "@" + URI, so whether two logins share a factory depends on how the
	 * credentials type prints itself.
	 */
	private static String getConnectionInstanceDataKey(ConnectionInstanceData instanceData) {
		String key = instanceData.getServerURI().toString();
		if (instanceData.getCredentials() != null) {
			key = instanceData.getCredentials().toString() + "@" + key;
		}
		return key;
	}

	/**
	 * Make a reference to the outer instance available to make sure we reuse the same HTTP connection manager across
	 * instances of this class.
	 */
	private class MelnevoHttpClientFactory extends DefaultHTTPClientFactory {

		public MelnevoHttpClientFactory(ConnectionInstanceData connectionInstanceData) {
			super(connectionInstanceData);
		}

		@Override
		public HttpConnectionManager createConnectionManager(ConnectionInstanceData connectionInstanceData) {
			// Every factory returns the advisor's one manager, and its no-op shutdown stops the
			// API from closing connections that other clients still use.
			return connectionManager;
		}

		@Override
		public HttpClient createHTTPClient(HttpConnectionManager connectionManager,
										   ConnectionInstanceData connectionInstanceData) {
			// Protocol registration is global and is repeated each time a client is created,
			// replacing whatever was registered for http and https before.
			Protocol.registerProtocol("http", new Protocol("http", socketFactory, 80));
			Protocol.registerProtocol("https", new Protocol("https", sslSocketFactory, 443));
			return new HttpClient(connectionManager);
		}

		@Override
		public void configureClientProxy(HttpClient httpClient, HostConfiguration hostConfiguration,
										 HttpState httpState,
										 ConnectionInstanceData connectionInstanceData) {

			String scheme = connectionInstanceData.getServerURI().getScheme();
			// Reads the JVM proxy properties for the URI scheme, for example https.proxyHost. A
			// missing or empty host means no proxy is set.
			String proxyHost = System.getProperty(scheme + ".proxyHost");
			if (StringUtils.isEmpty(proxyHost)) {
				return;
			}

			String proxyPortString = System.getProperty(scheme + ".proxyPort");
			ProxyHost proxy = new ProxyHost(proxyHost);
			// A port that is missing or not made only of digits leaves the proxy built without an
			// explicit port.
			if (null != proxyPortString && Pattern.matches("\\d+", proxyPortString)) {
				proxy = new ProxyHost(proxyHost, Integer.parseInt(proxyPortString));
			}

			hostConfiguration.setProxyHost(proxy);
		}

		@Override
		public void configureClientParams(
				HttpClient httpClient,
				HttpClientParams params,
				ConnectionInstanceData connectionInstanceData) {
			super.configureClientParams(httpClient, params, connectionInstanceData);
			// Set after the defaults so the Melnevo user agent overrides the library's own.
			params.setParameter("http.useragent", USER_AGENT);
		}
	}

	@Override
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData instanceData) {
		// Every connection gets this one provider, and so the same tfs-data stores.
		return persistenceStoreProvider;
	}

	/**
	 * Melnevo specific implementation of {@link PersistenceStoreProvider} that stores files in the tfs-data subfolder
	 * in the current working directory.
	 */
	private static class MelnevoPersistenceStoreProvider implements PersistenceStoreProvider {

		private final VersionedVendorFilesystemPersistenceStore cachePersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore configurationPersistenceStore;
		private final VersionedVendorFilesystemPersistenceStore logPersistenceStore;

		public MelnevoPersistenceStoreProvider() {
			File tfsDataFolder = new File("tfs-data");
			if (tfsDataFolder.exists()) {
				// We erase any data left over in this folder.
				FileSystemUtils.deleteRecursively(tfsDataFolder);
			}

			VersionedVendorFilesystemPersistenceStore basePersistenceStore =
					new MelnevoVersionedVendorFilesystemPersistenceStore(tfsDataFolder);
			// The Cache, Configuration and Logs child stores are each taken once from the same
			// base store on tfs-data.
			this.cachePersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Cache");
			this.configurationPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Configuration");
			this.logPersistenceStore = (VersionedVendorFilesystemPersistenceStore) basePersistenceStore.getChildStore("Logs");
		}

		@Override
		public FilesystemPersistenceStore getCachePersistenceStore() {
			return cachePersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getConfigurationPersistenceStore() {
			return configurationPersistenceStore;
		}

		@Override
		public FilesystemPersistenceStore getLogPersistenceStore() {
			return logPersistenceStore;
		}
	}

	/**
	 * Subclass that gives access to the constructor of {@link VersionedVendorFilesystemPersistenceStore}.
	 */
	private static class MelnevoVersionedVendorFilesystemPersistenceStore
			extends VersionedVendorFilesystemPersistenceStore {

		public MelnevoVersionedVendorFilesystemPersistenceStore(File directory) {
			super(directory);
		}

	}

}
