package org.solmerio.engine.service.handler;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.admin.LogServiceUtils;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.AReadCacheEnabled;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.CacheConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.MultiParts;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * SolmeRio Engine Service handler. This does a few things.
 * 
 * <ul>
 * <li>It routes requests to *real* services (implementations of
 * {@link ISolmeRioService}).</li>
 * <li>It initialises the service with a {@link SolmeRioServiceInfo}</li>
 * <li>It authenticates</li>
 * <li>It writes service logs for the handled requests</li>
 * </ul>
 */
public class ServiceMainHandler extends AbstractHandler {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@link ISolmeRioService}'s URL always start with this string. */
	private final String urlPrefix;

	/** The main storage system. */
	private final IStorageSystemProvider mainStorageSystemProvider;

	/** Global partition in storage */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Loads specifications. */
	private final SpecificationLoader specificationLoader;

	/** The user group index. */
	private final UserGroupIndex userGroupIndex;

	/** The project-to-user-group mapping index. */
	private final PermissionIndex permissionIndex;

	/** The project index. */
	private final ProjectIndex projectIndex;

	/** The meta index. */
	private final MetaIndex metaIndex;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Handles authentication. */
	private final AuthenticationRequestHandler authenticationRequestHandler;

	/** Records the service load. */
	private final ServiceLoadRecorder loadRecorder;

	/** The lock provider. */
	private final ILockProvider lockProvider;

	/** The message broker. */
	private final IMessageBroker messageBroker;

	/**
	 * Creates a new {@link ISolmeRioService} request handler.
	 * 
	 * @param specificationLoader
	 *            the specification loader
	 * @param mainStorageSystemProvider
	 *            a main store for logs and other things.
	 */
	public ServiceMainHandler(IStorageSystemProvider mainStorageSystemProvider,
			SpecificationLoader specificationLoader, String urlPrefix,
			ServerConfiguration serverConfiguration, ILockProvider lockProvider,
			IMessageBroker messageBroker) throws StorageException {
		// Every index below is opened from the global partition of this provider, and the same
		// provider is handed to each service and used for writing service logs.
		this.mainStorageSystemProvider = mainStorageSystemProvider;
		this.specificationLoader = specificationLoader;

		globalStorageSystem = IndexUtils
				.getGlobalPartition(mainStorageSystemProvider);
		userGroupIndex = globalStorageSystem
				.openGlobalIndex(UserGroupIndex.class, null);
		permissionIndex = globalStorageSystem
				.openGlobalIndex(PermissionIndex.class, null);

		// strip leading and trailing slashes
		urlPrefix = StringUtils.stripPrefix(urlPrefix, "/");
		// Stripping both ends lets a prefix configured as "/api/", "api/" or "api" match the same
		// targets, since handle() strips the leading slash, then this prefix, then the slash after
		// it.
		urlPrefix = StringUtils.stripSuffix(urlPrefix, "/");
		this.urlPrefix = urlPrefix;

		ProjectUserActivityIndex projectActivityIndex = globalStorageSystem
				.openGlobalIndex(ProjectUserActivityIndex.class, null);
		projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class,
				null);
		metaIndex = globalStorageSystem.openGlobalIndex(MetaIndex.class, null);
		this.serverConfiguration = serverConfiguration;
		// The stripped prefix is passed on, so authentication sees the same prefix form that
		// handle() uses for routing.
		authenticationRequestHandler = new AuthenticationRequestHandler(
				globalStorageSystem, urlPrefix,
				determinePort(serverConfiguration), messageBroker);

		ServiceLoadIndex loadIndex = globalStorageSystem
				.openGlobalIndex(ServiceLoadIndex.class, null);
		UserLastActivityIndex lastActivityIndex = globalStorageSystem
				.openGlobalIndex(UserLastActivityIndex.class, null);
		loadRecorder = new ServiceLoadRecorder(loadIndex, lastActivityIndex,
				projectActivityIndex, projectIndex);
		this.lockProvider = lockProvider;
		this.messageBroker = messageBroker;
	}

	/**
	 * Return the HTTP or HTTPS port, depending on which is configured.
	 */
	private static int determinePort(ServerConfiguration serverConfiguration) {
		// A zero HTTP port is taken to mean that HTTP is not configured, so the HTTPS port is used
		// instead; if both are zero the result is zero.
		int httpPort = serverConfiguration.getHttpPort();
		if (httpPort == 0) {
			return serverConfiguration.getHttpsPort();
		}
		return httpPort;
	}

	/** {@inheritDoc} */
	@Override
	public void handle(String target, Request baseRequest,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {

		// Counted before any parsing, so requests that fail or are cancelled are counted as well.
		loadRecorder.incServiceCalls();

		addIECompatiblityHeaderTo(request, response);

		RecordingLogger logger = new RecordingLogger();

		// Kept null until resolved; if resolveMethod throws, the error paths call writeServiceLog
		// with a null method, and method.name() there then throws.
		EHttpMethod method = null;
		String username;
		String criticalEventMessage;
		try {
			method = HttpRequestUtils.resolveMethod(request.getMethod());
			// strip leading slashes and the url prefix
			target = StringUtils.stripPrefix(target, "/");
			target = StringUtils.stripPrefix(target, urlPrefix);
			target = StringUtils.stripPrefix(target, "/");

			Pair<String, String> result = handleRequest(target, method,
					request, response, logger);
			username = result.getFirst();
			// An empty name from handleRequest is replaced so the service log always has a user
			// entry.
			if (StringUtils.isEmpty(username)) {
				username = "unknown user";
			}
			criticalEventMessage = result.getSecond();

			writeServiceLog(target, request, username, logger, method,
					criticalEventMessage);

		} catch (ServiceException e) {
			// The error response goes out first, so the client gets it even if writing the log
			// fails.
			HttpRequestUtils.sendErrorResponse(request, response, e);

			// do not log request errors for icons that many clients request
			// without them being hosted
			if (!target.startsWith("apple-touch-icon")) {
				logger.error("Service error handling request for '" + target
						+ "': " + e.getMessage(), e);
				// The exception carries the user only if one was authenticated before the failure;
				// otherwise null is passed as the username.
				writeServiceLog(target, request, e.getUser(), logger, method,
						null);
			}
		} catch (EofException e) {
			// happens when the client cancelled the request
			logger.debug(
					"Client unexpectedly terminated the connection.", e);
		} catch (Throwable e) {
			// Any other failure is logged and turned into an internal service error for the
			// client. The user is not known at this point, so a fixed placeholder is logged.
			String message = "Critical error handling request for '" + target
					+ "': " + e.getMessage();
			logger.error(message, e);
			writeServiceLog(target, request, "unknown user", logger, method,
					null);
			HttpRequestUtils.sendErrorResponse(request, response,
					new InternalServiceException(message, e));
		}

	}

	/** Add header to force Internet Explorer to comply to HTML standards. */
	private static void addIECompatiblityHeaderTo(HttpServletRequest request,
			HttpServletResponse response) {
		String userAgent = request.getHeader("User-Agent");
		
		// Both markers are checked: "MSIE" appears in older Internet Explorer agents and "Trident"
		// in newer ones.
		if (userAgent != null
				&& (userAgent.contains("MSIE") || userAgent
						.contains("Trident"))) {
			response.setHeader("X-UA-Compatible", "IE=Edge");
		}
	}

	/**
	 * Writes an {@link ShortServiceLog}
	 */
	private void writeServiceLog(String target, HttpServletRequest request,
			String username, RecordingLogger logger, EHttpMethod method,
			String criticalEventMessage) {
		// The counts cover only messages recorded for this request, because each request gets its
		// own RecordingLogger.
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);
		long now = DateUtils.getNow().getTime();
		// Depending on the server configuration, the real username may be replaced before it is
		// stored.
		String loggedUsername = LogServiceUtils.determineLoggedUserName(
				serverConfiguration.isServiceLogIncludeUsers(), username,
				metaIndex);
		String projectName = determineProjectName(target);

		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target,
				method.name(), loggedUsername,
				HttpRequestUtils.createParameterString(request), errorCount,
				warningCount, projectName);
		DetailedServiceLog detailedServiceLog = null;
		// The detailed log with the full messages is kept only when there were errors or warnings;
		// otherwise only the short entry is written.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now,
					logger.getMessages());
		}

		// A critical event entry is written in addition to the normal service log entry, never
		// instead of it.
		if (criticalEventMessage != null) {
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(
					shortServiceLog, criticalEventMessage, projectName);
			ServiceHandlerUtils.writeCriticalEventLog(shortCriticalEventLog,
					detailedServiceLog, mainStorageSystemProvider, projectName);
		}

		ServiceHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				serverConfiguration.getServiceLogLevel(),
				mainStorageSystemProvider, projectName);
	}

	/**
	 * Determine the project of the given target. For non-project-specific
	 * services like admin services, <code>null</code> is returned.
	 */
	private String determineProjectName(String target) {
		// An empty target is the root URL and belongs to no project.
		if (StringUtils.isEmpty(target)) {
			return null;
		}
		try {
			String projectName = ServiceHandlerUtils.determineProject(target)
					.getFirst();
			if (projectName == null) {
				return null;
			}
			ProjectInfo project = projectIndex.resolveProject(projectName);
			// Projects that are being deleted or reanalyzed get no project attribution, so no log
			// is written into a project that is being torn down or rebuilt.
			if (project == null || project.isDeletingOrReanalyzing()) {
				return null;
			}
			return project.getId();
		} catch (ServiceNotFoundException | StorageException e) {
			LOGGER.error("Error determining project name from target " + target
					+ ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Does the actual work.
	 * 
	 * @return a pair containing (1) the authenticated username, an anonymous
	 *         marker with the remote address or a failed authentication
	 *         message and (2) the critical event service message (if the
	 *         service was part of the critical event services) or null.
	 */
	private Pair<String, String> handleRequest(String originalTarget,
			EHttpMethod method, HttpServletRequest request,
			HttpServletResponse response, ISolmeRioLogger logger)
			throws ServiceException, IOException {
		// Read before routing so that the finally block below can delete the temp files on every
		// exit path, and so the parts stay available when the query is built.
		PairList<String, LazyMultiPartContent> multipartData = HttpRequestUtils
				.getMultipartData(request);

		User user = null;
		Class<? extends ISolmeRioService> serviceClass;
		try {
			Pair<String, String> projectAndTarget = ServiceHandlerUtils
					.determineProject(originalTarget);
			String project = projectAndTarget.getFirst();
			// A target with no project part is looked up among global services, otherwise among
			// project services.
			Pair<Class<? extends ISolmeRioService>, String> serviceAndTarget = findService(
					projectAndTarget.getSecond(), project == null);

			serviceClass = serviceAndTarget
					.getFirst();

			// Services not marked as anonymous require an authenticated user
			if (!serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
				// Authentication happens before the service is created, so an unauthenticated caller
				// never reaches service code.
				user = authenticationRequestHandler.authenticate(request);
				if (user == null) {
					HttpRequestUtils.handleUnauthenticatedUser(originalTarget,
							request, response, urlPrefix);
					// No exception is thrown here; handleUnauthenticatedUser has already written the
					// response, and the returned marker with the remote address becomes the logged
					// "user". The finally block below still deletes the multipart temp files.
					return new Pair<>(
							authenticationFailedResponse(request), null);
				}
				// Only authenticated access is recorded; anonymous services leave the activity data
				// untouched.
				loadRecorder.updateUserAccess(project, user.getUsername());
			}

			ServiceProfilingSupport profilingSupport = new ServiceProfilingSupport(
					request);
			// The project is passed twice: permissions are checked against the name as given,
			// which may be an alias, while the service gets the resolved internal project.
			ISolmeRioService service = createAndInitService(serviceClass,
					project, project, user, profilingSupport, logger);
			HttpQuery query = createQuery(method, request, multipartData,
					serviceAndTarget.getSecond());

			processQuery(query, service, request, response, profilingSupport);
		} catch (ServiceException e) {
			// The user is attached so the error log in handle() can name who made the failed call.
			setUserForException(e, user);
			throw e;
		} catch (StorageException e) {
			InternalServiceException serviceException = new InternalServiceException(
					e);
			setUserForException(serviceException, user);
			throw serviceException;
		} finally {
			// The temp files are removed whether processing succeeds or fails, but only when the
			// request had multipart data.
			if (multipartData.size() > 0) {
				deleteMultipartDataTempFiles(request, user);
			}
		}

		return determineCriticalServices(method, request, user, serviceClass);
	}

	/** Determine if the service is a part of the critical event services. */
	private static Pair<String, String> determineCriticalServices(
			EHttpMethod method, HttpServletRequest request, User user,
			Class<? extends ISolmeRioService> serviceClass) {
		Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = ServiceRegistry
				.getInstance().getCriticalEventServices();
		// The registry has to hold an entry for every HTTP method; a missing entry makes get()
		// return null and this call throw. Note that indexOf gives the first match only.
		int criticalEventIndex = criticalEventServices.get(method)
				.extractFirstList().indexOf(serviceClass);
		if (criticalEventIndex == -1) {
			return new Pair<>(getUsernameOrIpAddress(user, request), null);
		}

		return new Pair<>(
				getUsernameOrIpAddress(user, request),
				criticalEventServices.get(method).getSecond(criticalEventIndex));
	}

	/**
	 * Every multipart request creates temporary files on the server. This
	 * method deletes them.
	 */
	private static void deleteMultipartDataTempFiles(
			HttpServletRequest request, User user) throws ServiceException {
		// the multipart parts are only accessible via this request attribute
		MultiParts parts = (MultiParts) request
				.getAttribute("org.eclipse.jetty.multiParts");
		if (parts != null) {
			try {
				parts.close();
			} catch (IOException e) {
				ServiceException ex = new ServiceException(
						"Error while deleting multipart request parts", e,
						HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				setUserForException(ex, user);
				throw ex;
			}
		}
	}

	/**
	 * Returns a response for a failed authentication containing the remote
	 * address.
	 */
	private static String authenticationFailedResponse(
			HttpServletRequest request) {
		// The angle brackets keep this marker apart from real usernames in the logs.
		return "<failed authentication: "
				+ request.getRemoteAddr().toString() + ">";
	}

	/** Sets the user for a {@link ServiceException} if one was authenticated. */
	private static void setUserForException(ServiceException e, User user) {
		if (user != null) {
			e.setUser(user.getUsername());
		}
	}
	
	/**
	 * Resolve valid username or IP address as a request can be anonymous.
	 */
	private static String getUsernameOrIpAddress(User user,
			HttpServletRequest request) {
		if (user != null) {
			return user.getUsername();
		}
		return "<anonymous:" + request.getRemoteAddr().toString() + ">";
	}

	/**
	 * Executes the request and commits the result, unless a cached result is
	 * still valid, in which case an HTTP 304 has been sent.
	 */
	private void processQuery(HttpQuery query, ISolmeRioService service,
			HttpServletRequest request, HttpServletResponse response,
			ServiceProfilingSupport profilingSupport)
			throws ServiceException, IOException {
		try {

			boolean profilingEnabled = profilingSupport.isEnabled();
			if (profilingEnabled) {
				// The no-cache header goes out before processing so that browsers do not cache
				// responses to profiled requests.
				addNoCacheHeaderTo(response);
			}

			// We do not call resultCachableAndStillValid() if profiling is
			// enabled, so that the service is always executed and profiled
			// instead of possibly answering with a cached result.
			HttpResult result;
			if (profilingEnabled
					|| !resultCachableAndStillValid(service, query, request,
							response)) {
				result = service.process(query);
				// Profiling is finished before the session update and commit, so the time spent
				// writing the response is not measured.
				result = profilingSupport
						.finishProfilingAndAppendResults(result);
				result = authenticationRequestHandler.updateSessionExpiration(
						query, result);
				// Only committed when the cache check did not already send a 304.
				result.commit(response);
			}

		} catch (StorageException e) {
			throw new InternalServiceException(
					"Access to storage system failed: " + e.getMessage(), e);
		}
	}

	/** Helper method for making a {@link HttpQuery} from a request. */
	private static HttpQuery createQuery(EHttpMethod method,
			HttpServletRequest request,
			PairList<String, LazyMultiPartContent> multipartData, String target)
			throws IOException, ServiceException {
		String mimeType = request.getHeader("Content-Type");
		EMimeType contentType = EMimeType.fromType(mimeType);
		List<EMimeType> acceptedTypes = HttpRequestUtils
				.parseAcceptHeader(request.getHeader("Accept"));
		String authorizationHeader = request.getHeader("Authorization");
		// Each header is read once here and passed to the query, so services do not need to use
		// the servlet request.
		Map<String, String> cookies = readCookies(request);

		HttpQuery httpQuery = new HttpQuery(method, target,
				HttpRequestUtils.readContent(request), contentType,
				request.getParameterMap(), multipartData, acceptedTypes,
				cookies, authorizationHeader);

		// Adds all headers that start with "X-" to the query object.
		Collections
				.list(request.getHeaderNames())
				.stream()
				.filter(header -> header.startsWith("X-"))
				.forEach(
						header -> httpQuery.appendXHeader(header,
								request.getHeader(header)));

		return httpQuery;
	}

	/**
	 * Read all cookies for the given request and create a map of cookie-name to
	 * cookie-value.
	 */
	private static Map<String, String> readCookies(HttpServletRequest request) {
		Cookie[] requestCookies = request.getCookies();
		if (requestCookies == null) {
			return Collections.emptyMap();
		}

		Map<String, String> cookies = new HashMap<>();
		for (Cookie cookie : requestCookies) {
			// If a cookie name appears more than once, the last value wins.
			cookies.put(cookie.getName(), cookie.getValue());
		}
		return cookies;
	}

	/** Caching call. Also adds the correct cache headers. */
	private static boolean resultCachableAndStillValid(ISolmeRioService service,
			HttpQuery query, HttpServletRequest request,
			HttpServletResponse response) throws ServiceException,
			StorageException, IOException {
		if (!CacheConfiguration.getInstance().isServiceCacheDisabled()
				&& service instanceof ICacheableService) {
			ICacheableService cacheableService = (ICacheableService) service;
			// generate etag and check if a matching version was cached
			String etag = cacheableService.generateContentHash(query);
			int maxCacheSeconds = cacheableService.getMaxCacheSeconds(query);
			// A zero or negative max age means the result may be validated by etag but not cached
			// as fresh.
			if (maxCacheSeconds > 0) {
				response.addHeader("Cache-Control", "max-age="
						+ maxCacheSeconds);
			} else {
				addNoCacheHeaderTo(response);
			}
			if (etag != null) {
				response.addHeader("ETag", "\"" + etag + "\"");

				Set<String> cachedTags = HttpRequestUtils
						.determineBrowserEtags(request);
				if (cachedTags.contains(etag)) {
					// Flushing commits the 304 status and headers at once, so nothing later can
					// write a body.
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					response.flushBuffer();
					return true;
				}
			}
			return false;
		}

		addNoCacheHeaderTo(response);
		return false;
	}

	/** Adds the header for disabling caching to the response. */
	private static void addNoCacheHeaderTo(HttpServletResponse response) {
		response.addHeader("Cache-Control", "no-cache");
	}

	/** Creates a service instance of the given class. */
	private ISolmeRioService createAndInitService(
			Class<? extends ISolmeRioService> serviceClass, String project,
			String aliasOrProject, User user,
			ServiceProfilingSupport profilingSupport, ISolmeRioLogger logger)
			throws ServiceException, StorageException {
		ServicePermissions permissions = new ServicePermissions(user,
				aliasOrProject, userGroupIndex, projectIndex, permissionIndex);
		try {
			String internalProject = projectIndex.resolveAlias(project);
			// Each request gets a fresh service instance, so services can keep per-request state
			// in fields.
			ISolmeRioService service = serviceClass.newInstance();
			boolean readCaching = serviceClass
					.isAnnotationPresent(AReadCacheEnabled.class);
			service.init(new SolmeRioServiceInfo(permissions, profilingSupport
					.decorate(mainStorageSystemProvider), internalProject, user,
					specificationLoader, serverConfiguration, logger,
					lockProvider, messageBroker, readCaching,
					serverConfiguration.isServiceLogIncludeUsers()));
			return service;
		} catch (InstantiationException e) {
			throw new InternalServiceException("Could not create service "
					+ serviceClass, e);
		} catch (IllegalAccessException e) {
			throw new InternalServiceException("Could not create service "
					+ serviceClass, e);
		} catch (SchemaNotFoundException e) {
			throw new ServiceNotFoundException(
					"Could not create service due to storage problems: "
							+ e.getMessage(), e);
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Could not create service due to storage problems: "
							+ e.getMessage(), e);
		}
	}

	/**
	 * Returns the service class and the part of target that remains after
	 * stripping the service prefix.
	 */
	private static Pair<Class<? extends ISolmeRioService>, String> findService(
			String target, boolean global)
			throws ServiceNotFoundException {
		Pair<String, Class<? extends ISolmeRioService>> prefixAndServiceClass;
		if (global) {
			prefixAndServiceClass = ServiceRegistry.getInstance()
					.findGlobalService(target);
		} else {
			prefixAndServiceClass = ServiceRegistry.getInstance()
					.findProjectService(target);
		}
		if (prefixAndServiceClass == null) {
			throw new ServiceNotFoundException("No service found for target "
					+ target);
		}

		// For target "x/abc" with prefix "x", the remainder is "abc"; the service receives only
		// this part.
		String newTarget = StringUtils.stripPrefix(target,
				prefixAndServiceClass.getFirst());
		newTarget = StringUtils.stripPrefix(newTarget, "/");
		return new Pair<>(prefixAndServiceClass.getSecond(), newTarget);
	}

}
