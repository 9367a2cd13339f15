package org.solmerio.engine.service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceMainHandler;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Start Melnevo's embedded Jetty webserver. All requests are first processed
 * by {@link ServiceMainHandler} which will choose the appropriate service based
 * on the request path.
 */
public class ServiceServer extends IndexRunnableBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The port to start on. */
	private final int port;

	/** The hostname to start on. */
	private final String hostname;

	/**
	 * The URL prefix under which all services are available. Ends with a slash
	 * (unless empty).
	 */
	private final String urlPrefix;

	/** The Jetty server instance. */
	private Server server;

	/** The available server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Constructor. */
	public ServiceServer(int port, ServerConfiguration serverConfiguration) {
		this(port, "", null /* hostname */, serverConfiguration);
	}

	/**
	 * Constructor.
	 *
	 * @param port
	 *            The port on which to listen for HTTP requests.
	 * @param urlPrefix
	 *            The prefix under which all services are to be published. Can
	 *            be the empty string for 'root'.
	 * @param hostname
	 *            The host on which to listen for HTTP requests. May be
	 *            <code>null</code>.
	 * @param serverConfiguration
	 *            The available properties of the server configuration.
	 */
	public ServiceServer(int port, String urlPrefix, String hostname,
			ServerConfiguration serverConfiguration) {
		this.port = port;
		this.hostname = hostname;

		// Normalizes the prefix to have no leading slash and a trailing slash unless empty. For
		// example, "/api" becomes "api/", and "/" becomes "".
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		if (!urlPrefix.endsWith("/") && !urlPrefix.isEmpty()) {
			urlPrefix += "/";
		}
		this.urlPrefix = urlPrefix;

		this.serverConfiguration = serverConfiguration;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		server = new Server();

		// A port of 0 disables plain HTTP entirely, leaving only the HTTPS connector if one is
		// configured.
		if (port != 0) {
			// Allows HTTP request that need to be redirected to HTTPS.
			HttpConfiguration httpConfiguration = new HttpConfiguration();
			if (serverConfiguration.isHttpsConfigured()) {
				// The secure port tells Jetty where to redirect plain HTTP requests that hit the
				// confidential constraint.
				httpConfiguration.setSecurePort(serverConfiguration.getHttpsPort());
			}

			ServerConnector httpConnector = new ServerConnector(server,
					new ConnectionFactory[] { new HttpConnectionFactory(httpConfiguration) });
			httpConnector.setPort(port);

			// Without a host the connector binds to all interfaces.
			if (hostname != null) {
				httpConnector.setHost(hostname);
			}

			server.addConnector(httpConnector);
		}

		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		try {
			server.setHandler(createHandler());
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			// Start failures are logged and rethrown so the caller does not continue with a
			// half-started server.
			throw new ServerStartFailedException(e);
		}
	}

	/** Creates the handler chain for this server. */
	private Handler createHandler() throws StorageException {
		GzipHandler gzipHandler = new GzipHandler();

		gzipHandler.setHandler(new ServiceMainHandler(storageSystemProvider, specLoader, urlPrefix,
				serverConfiguration, lockProvider, messageBroker));
		// With HTTPS configured, every path requires a confidential connection, so plain HTTP
		// requests are redirected rather than served.
		if (serverConfiguration.isHttpsConfigured()) {
			Constraint constraint = new Constraint();
			// Force SSL for all requests.
			constraint.setDataConstraint(Constraint.DC_CONFIDENTIAL);

			ConstraintMapping constraintMapping = new ConstraintMapping();
			constraintMapping.setConstraint(constraint);
			constraintMapping.setPathSpec("/*");

			ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
			securityHandler.setConstraintMappings(new ConstraintMapping[] { constraintMapping });

			// The ConstraintHandler has to go first, so we slightly deviate
			// from the bottom-up model here.
			securityHandler.setHandler(gzipHandler);
			return securityHandler;
		}
		return gzipHandler;
	}

	/** Stops the service server immediately */
	public void stopServer() throws Exception {
		// server is only set once startDemons runs; before that, stopping does nothing and
		// isRunning reports false.
		if (server != null) {
			server.stop();
		}
	}

	/** Returns the URL prefix. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/**
	 * Checks if the server is running.
	 *
	 * @return <code>true</code> if the server is running, <code>false</code>
	 *         otherwise.
	 */
	public boolean isRunning() {
		if (server != null) {
			return server.isRunning();
		}
		return false;
	}

}
