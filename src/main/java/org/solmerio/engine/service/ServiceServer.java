package org.solmerio.engine.service;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiApplication;
import org.solmerio.engine.service.api.factory.StaticContextFactory;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.StaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.rewrite.handler.RedirectPatternRule;
import org.eclipse.jetty.rewrite.handler.RewriteHandler;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Service-Server main-class. Provides functionality for starting/stopping an
 * internal HTTP server on the given port.
 */
public class ServiceServer extends IndexRunnableBase {

	/** {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Holds the host name to bind to. */
	private final String hostname;

	/** Holds the listening socket-port to connect to the server */
	private final int port;

	/** The URL prefix, e.g. "melnevo". */
	private final String urlPrefix;

	/** Holds the current httpserver structure */
	private Server server;

	/** Configuration for this server. */
	private final ServerConfiguration serverConfiguration;

	/**
	 * Constructor of http-server
	 *
	 * @param port
	 *            the tcp-port this server shall serve on
	 */
	public ServiceServer(int port, ServerConfiguration serverConfiguration) {
		this(port, "", null, serverConfiguration);
	}

	/**
	 * Constructor for a service running under a non-root URL.
	 *
	 * @param urlPrefix
	 *            the URL prefix, e.g. /melnevo/
	 */
	public ServiceServer(int port, String urlPrefix, String hostname,
						 ServerConfiguration serverConfiguration) {
		this.port = port;
		this.hostname = hostname;
		// Normalizes the prefix to have no leading slash and exactly one trailing slash unless
		// empty; for example "/melnevo" becomes "melnevo/".
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		if (!urlPrefix.endsWith("/") && !urlPrefix.isEmpty()) {
			urlPrefix = urlPrefix + "/";
		}
		this.urlPrefix = urlPrefix;
		this.serverConfiguration = serverConfiguration;
	}

	/**
	 * Initializes all the servlet-threads
	 */
	@Override
	protected void startDemons() {
		server = new Server();

		// Port 0 means no plain HTTP connector is created, so only HTTPS connectors exist if HTTPS
		// is configured.
		if (port != 0) {
			// listening on a socket connection
			HttpConfiguration httpConfig = new HttpConfiguration();
			httpConfig.setSendServerVersion(false);
			if (serverConfiguration.isHttpsConfigured()) {
				// When HTTPS is on, plain HTTP requests needing confidentiality are redirected to
				// the HTTPS port.
				httpConfig.setSecurePort(serverConfiguration.getHttpsPort());
			}
			ServerConnector httpConnector = new ServerConnector(server,
					new HttpConnectionFactory(httpConfig));

			httpConnector.setPort(port);

			if (hostname != null) {
				httpConnector.setHost(hostname);
			}

			server.addConnector(httpConnector);
		}

		if (serverConfiguration.isHttpsConfigured()) {
			HTTPSUtils.enableHTTPS(server, serverConfiguration);
		}

		// Any failure during setup or start is logged as fatal and rethrown as the unchecked start
		// exception.
		try {
			// setup handler
			server.setHandler(createHandler());
			// start server
			server.start();
		} catch (Exception e) {
			LOGGER.fatal("Exception occurred in the HTTP server: " + e.getMessage(), e);
			throw new ServerStartFailedException(e);
		}
	}

	/**
	 * Creates a handler based on the current service context.
	 *
	 * @param serviceContext is the shared context to be used by services.
	 */
	private Handler createJerseyHandler(IStaticServiceContext serviceContext) {
		// The context path always starts with "/"; with an empty prefix it is the root.
		String path = "/" + UniformPathUtils.cleanPath(urlPrefix);
		ServletContextHandler contextHandler = new ServletContextHandler(server, path);

		ServletHolder jerseyServlet = contextHandler.addServlet(ServletContainer.class, "/*");
		jerseyServlet.setInitParameter("javax.ws.rs.Application", ApiApplication.class.getName());

		StaticContextFactory.attachTo(contextHandler, serviceContext);
		addCrossOriginFilter(contextHandler);

		// The redirect from "/" to the prefix is placed after the context handler, so it only runs
		// for requests that handler leaves unhandled.
		return wrapInRedirectHandler(contextHandler);
	}

	/**
	 * Adds a CrossOriginFilter to the context handler. For the {@link ServletContextHandler} to be able to use the
	 * filter, this needs to be added as a FilterHolder.
	 */
	private static void addCrossOriginFilter(ServletContextHandler contextHandler) {
		FilterHolder holder = new FilterHolder(CrossOriginFilter.class);
		holder.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "*");
		holder.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
		// All methods of the enum are allowed, joined by commas, for example
		// "GET,PUT,POST,DELETE".
		holder.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, Arrays.stream(EHttpMethod.values()).map(EHttpMethod::toString).collect(Collectors.joining(",")));
		// Preflight OPTIONS requests are answered by the filter and not passed on to Jersey.
		holder.setInitParameter("chainPreflight", Boolean.FALSE.toString());
		contextHandler.addFilter(holder, "/*", null);
	}

	/** Creates a handler for the given configuration. */
	private Handler createHandler() throws StorageException {
		StaticServiceContext serviceContext = new StaticServiceContext(storageSystemProvider,
				specLoader, urlPrefix, serverConfiguration, lockProvider, messageBroker);

		Handler handler = createJerseyHandler(serviceContext);
		if (serverConfiguration.isHttpsConfigured()) {
			// require HTTPS
			Constraint cr = new Constraint();
			// CONFIDENTIAL on every path forces requests over plain HTTP to be redirected to the
			// configured secure port.
			cr.setDataConstraint(Constraint.DC_CONFIDENTIAL);
			ConstraintMapping cm = new ConstraintMapping();
			cm.setConstraint(cr);
			cm.setPathSpec("/*");

			ConstraintSecurityHandler csh = new ConstraintSecurityHandler();
			csh.setConstraintMappings(new ConstraintMapping[] { cm });
			csh.setHandler(handler);

			handler = csh;
		}
		return handler;
	}

	/** Wrap the given handler in a redirect handler from "/" to the prefix. */
	private Handler wrapInRedirectHandler(Handler handler) {
		RewriteHandler rewriteHandler = new RewriteHandler();
		// The target includes the trailing slash from the normalized prefix; with an empty prefix
		// it redirects "/" to itself.
		rewriteHandler.addRule(new RedirectPatternRule("/", "/" + urlPrefix));

		HandlerList handlers = new HandlerList();
		handlers.setHandlers(new Handler[] { handler, rewriteHandler });
		return handlers;
	}

	/**
	 * Stops the the server for further processing and terminates all worker
	 * threads.
	 */
	public void stopServer() throws Exception {
		// Safe to call before the server has started; it does nothing then.
		if (server != null) {
			server.stop();
		}
	}

	/** Returns the URL prefix. */
	public String getUrlPrefix() {
		return urlPrefix;
	}

	/** Returns whether the server is running. */
	public boolean isRunning() {
		if (server != null) {
			return server.isRunning();
		}
		return false;
	}
}
