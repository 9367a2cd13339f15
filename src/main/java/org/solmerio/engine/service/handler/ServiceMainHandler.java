package org.solmerio.engine.service.handler;

import io.swagger.v3.oas.annotations.Hidden;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.logging.ServiceLoggingFilter;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.ReadCacheEnabled;
import org.solmerio.engine.service.core.CacheConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jetty.server.MultiParts;

/**
 * The main handler for the servlet. Delegates to the service implementations.
 */
@Path("{target: .*}")
@Hidden
public class ServiceMainHandler {

	/** Static build context. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** Logger. */
	@Context
	private IRecordingLogger logger;

	/** Access to query parameters. */
	@Context
	private UriInfo uri;

	/** Access to request and mostly for filters. */
	@Context
	private ContainerRequestContext requestContext;

	/** The per-request service profiling support instance. */
	@Context
	private IServiceProfiler serviceProfiler;

	/** JAX-RS handler for GET requests. */
	@GET
	@RequiresNoLogin
	@Consumes("*/*")
	@Produces("*/*")
	public Response handleGet(@PathParam("target") String target,
			@Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.GET);
	}

	/** JAX-RS handler for POST requests. */
	@POST
	@RequiresNoLogin
	@Consumes("*/*")
	@Produces("*/*")
	public Response handlePost(@PathParam("target") String target,
			@Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.POST);
	}

	/** JAX-RS handler for PUT requests. */
	@PUT
	@RequiresNoLogin
	@Consumes("*/*")
	@Produces("*/*")
	public Response handlePut(@PathParam("target") String target,
			@Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.PUT);
	}

	/** JAX-RS handler for DELETE requests. */
	@DELETE
	@RequiresNoLogin
	@Consumes("*/*")
	@Produces("*/*")
	public Response handleDelete(@PathParam("target") String target,
			@Context HttpServletRequest request)
			throws IOException, ServiceException {
		return handleRequest(target, request, EHttpMethod.DELETE);
	}

	/** Handles a request. */
	private Response handleRequest(String target, HttpServletRequest request,
			EHttpMethod method) throws ServiceException, IOException {

		// A target with a leading slash is not served but redirected to the same URI without it;
		// the redirect keeps the query string because only the path is replaced. Example: "//a/b"
		// is stripped once to "/a/b" and redirected, so that request is redirected again on the
		// next round.
		if (target.startsWith("/")) {
			// redirect to the same path without the leading slash
			target = StringUtils.stripPrefix(target, "/");
			URI nonPrefixedUri = UriBuilder.fromUri(uri.getRequestUri())
					.replacePath(target).build();
			return Response.temporaryRedirect(nonPrefixedUri).build();
		}

		// try to extract multipart data
		PairList<String, LazyMultiPartContent> multipartData = getMultiPartData(
				request, method);

		// perform authentication (only if service does not specify otherwise)
		User user = null;
		Class<? extends ISolmeRioService> serviceClass;
		Response jaxRsResponse;
		try {
			// determine project and find service
			String projectOrAlias = ServiceHandlerUtils
					.determineProject(requestContext);
			// A null project means the request addresses a global service; otherwise the lookup is
			// restricted to project services.
			Pair<Class<? extends ISolmeRioService>, String> serviceAndTarget = findService(
					ServiceHandlerUtils.determineTarget(target),
					projectOrAlias == null);
			serviceClass = serviceAndTarget.getFirst();

			// Services annotated as anonymous skip authentication entirely, so user stays null and is
			// passed on as null to service construction and exception logging.
			if (!serviceClass
					.isAnnotationPresent(ASolmeRioAnonymousService.class)) {
				// Credentials may arrive as multipart form fields, which is why multipart data must be
				// parsed before authentication runs.
				user = staticServiceContext.getAuthenticationRequestHandler()
						.authenticate(requestContext,
								name -> getMultiParamFieldValue(multipartData,
										name));
				if (user == null) {
					// An unauthenticated request ends here, before the service is instantiated; the
					// finally block below still cleans up the multipart temp files.
					return AuthenticationFilter
							.handleUnauthenticatedUser(requestContext);
				}

				// Access is recorded only for authenticated users; anonymous services never update the
				// load recorder.
				staticServiceContext.getLoadRecorder().updateUserAccess(
						projectOrAlias, user.getUsername());
			}

			// construct service with context information
			ISolmeRioService service = createAndInitService(serviceClass,
					projectOrAlias, user, serviceProfiler, logger);

			// parse query string
			HttpQuery query = createQuery(method, requestContext, uri,
					multipartData, serviceAndTarget.getSecond());

			// actually call the service
			jaxRsResponse = processQuery(query, service, requestContext);

		} catch (ServiceException e) {
			// in case of exception we still want to be able to log the user. So
			// we set it in the exception instance.
			setUserForException(e, user);
			// Rethrown after tagging the user so that request logging can attribute the failure.
			throw e;
		} finally {
			// clean up multipart data, if present
			if (multipartData != null && multipartData.size() > 0) {
				// Runs on success and failure alike, so uploaded parts are released even when the
				// service throws; a failure here replaces any exception already in flight.
				deleteMultipartDataTempFiles(request, user);
			}
		}

		// store the critical event message (null if none) in the request
		// context for request logging
		String criticalEvent = determineCriticalEventMessage(method,
				serviceClass);
		// Only reached on success; failed requests never get a critical event message set here.
		ServiceLoggingFilter.setCriticalEventMessage(requestContext,
				criticalEvent);

		return jaxRsResponse;
	}

	/** Extracts multipart form data from the servlet request, if present. */
	private PairList<String, LazyMultiPartContent> getMultiPartData(
			HttpServletRequest request, EHttpMethod method)
			throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> multipartData = null;
		String contentType = requestContext.getHeaderString("Content-Type");
		// Multipart parsing applies only to POST; multipart bodies on PUT are not split into
		// fields and reach the service as plain content.
		if (method == EHttpMethod.POST && contentType != null
				&& contentType.startsWith("multipart/form-data")) {
			// Service tests supply no servlet request, so multipart handling cannot work there.
			CCSMAssert.isNotNull(request,
					"multipart/form-data POST requests are not supported in "
							+ "service tests using the SolmeRio based service "
							+ "framework! Write a system test instead.");
			multipartData = HttpRequestUtils.getMultipartData(request);
		}
		return multipartData;
	}

	/** Read the value of a parameter / field from multipart data. */
	private static Optional<String> getMultiParamFieldValue(
			PairList<String, LazyMultiPartContent> multipartData, String name) {
		if (multipartData == null) {
			return Optional.empty();
		}
		// Only the first field with a given name is used; later duplicates are ignored for
		// authentication lookups.
		int index = multipartData.getFirstList().indexOf(name);
		if (index < 0) {
			return Optional.empty();
		}
		try {
			return Optional.of(multipartData.getSecond(index).asString());
		} catch (InternalServiceException e) {
			// Wrapped in an unchecked JAX-RS exception because the lambda passed to authentication
			// cannot throw checked exceptions.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Returns the critical event message registered for the given service and
	 * HTTP method. Returns null if critical event logging is disabled for given
	 * request.
	 */
	private static String determineCriticalEventMessage(EHttpMethod method,
			Class<? extends ISolmeRioService> serviceClass) {

		Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = ServiceRegistry
				.getInstance().getCriticalEventServices();
		// The registry map is expected to hold an entry for every HTTP method; a missing one would
		// throw a NullPointerException here.
		int criticalEventIndex = criticalEventServices.get(method)
				.extractFirstList().indexOf(serviceClass);

		if (criticalEventIndex == -1) {
			return null;
		}
		return criticalEventServices.get(method).getSecond(criticalEventIndex);
	}

	/** Delete temporary files. */
	private static void deleteMultipartDataTempFiles(HttpServletRequest request,
			User user) throws ServiceException {
		// Jetty stores parsed multipart content under this request attribute; closing it deletes
		// its temporary files.
		MultiParts parts = (MultiParts) request
				.getAttribute("org.eclipse.jetty.multiParts");
		if (parts != null) {
			try {
				parts.close();
			} catch (IOException e) {
				ServiceException ex = new InternalServiceException(
						"Error while deleting multipart request parts", e);
				setUserForException(ex, user);
				throw ex;
			}
		}
	}

	/** Sets the user in the exception if applicable. */
	private static void setUserForException(ServiceException e, User user) {
		if (user != null) {
			e.setUser(user.getUsername());
		}
	}

	/**
	 * Processes the query with the given service. If there are any issues (e.g.
	 * SNHFs) an exception is thrown.
	 * 
	 * @throws ServiceException
	 *             if anything going wrong within the processing.
	 */
	private Response processQuery(HttpQuery query, ISolmeRioService service,
			ContainerRequestContext requestContext) throws ServiceException {
		try {
			boolean profilingEnabled = serviceProfiler.isEnabled();
			// With profiling on, the not-modified shortcut is skipped so that every profiled
			// request really runs the service.
			if (profilingEnabled) {
				addNoCacheHeaderTo(requestContext);
			} else {
				// check for not modified result
				Response notModifiedResponse = getNotModifiedResult(service,
						query, requestContext);
				boolean resultCachableAndStillValid = notModifiedResponse != null;
				if (resultCachableAndStillValid) {
					return notModifiedResponse;
				}
			}

			HttpResult result = service.process(query);

			return result.convertToResponse();
		} catch (StorageException e) {
			throw new InternalServiceException(
					"Access to storage system failed: " + e.getMessage(), e);
		}
	}

	/** Constructs the query object for a request. */
	private static HttpQuery createQuery(EHttpMethod method,
			ContainerRequestContext request, UriInfo uri,
			PairList<String, LazyMultiPartContent> multipartData, String target)
			throws IOException, InternalServiceException {
		String mimeType = request.getHeaderString("Content-Type");
		EMimeType contentType = EMimeType.fromType(mimeType);

		List<EMimeType> acceptedTypes = HttpRequestUtils
				.parseAcceptHeader(request.getHeaderString("Accept"));

		String authorizationHeader = request.getHeaderString("Authorization");

		Map<String, String> cookies = readCookies(request);

		Map<String, String[]> parameters = getQueryAndFormDataParameters(uri,
				multipartData);

		// The request body is read even for multipart requests, in addition to the parsed parts.
		HttpQuery httpQuery = new HttpQuery(method, target,
				HttpRequestUtils.readContent(request), contentType, parameters,
				multipartData, acceptedTypes, cookies, authorizationHeader);

		// transfer all X-.. headers
		request.getHeaders().keySet().stream()
				.filter(header -> header.startsWith("X-"))
				.forEach(header -> httpQuery.appendXHeader(header,
						request.getHeaderString(header)));

		return httpQuery;
	}

	/**
	 * Extract parameters from query string and form data. If both, query string
	 * parameters and form data parameters are specified, they are all
	 * concatenated. De-duplication is not performed automatically.
	 */
	private static Map<String, String[]> getQueryAndFormDataParameters(
			UriInfo uri, PairList<String, LazyMultiPartContent> multipartData)
			throws InternalServiceException {
		HashMap<String, String[]> parameters = new HashMap<>();
		uri.getQueryParameters().forEach(
				(key, value) -> parameters.put(key, value.toArray(new String[0])));

		if (multipartData != null) {
			// Multipart values are appended after query values for the same name. Example: query
			// "a=1" and form field "a=2" give a = ["1", "2"].
			for (Pair<String, LazyMultiPartContent> multipartDatum : multipartData) {
				String parameter = multipartDatum.getFirst();
				String[] existingParams = parameters.getOrDefault(parameter,
						new String[0]);

				String[] multiPartValue = new String[] { multipartDatum
						.getSecond().asString() };
				parameters.put(parameter, CollectionUtils.concatenateArrays(
						existingParams, multiPartValue));
			}
		}

		return parameters;
	}

	/** Read cookies from the servlet request. */
	private static Map<String, String> readCookies(
			ContainerRequestContext request) {
		Map<String, Cookie> requestCookies = request.getCookies();
		if (requestCookies == null) {
			return Collections.emptyMap();
		}
		Map<String, String> cookies = new HashMap<>();
		requestCookies.forEach(
				(name, cookie) -> cookies.put(cookie.getName(), cookie.getValue()));
		return cookies;
	}

	/**
	 * Checks if the result of the query is still valid and not modified. Returns
	 * the appropriate {@link Response} if this is the case and null otherwise.
	 */
	private static Response getNotModifiedResult(ISolmeRioService service,
			final HttpQuery query, ContainerRequestContext request)
			throws ServiceException, StorageException {
		// The ETag is computed before the browser tags are checked, so generateContentHash runs
		// for every cacheable request.
		if (!CacheConfiguration.getInstance().isServiceCacheDisabled()
				&& service instanceof ICacheableService) {

			ICacheableService cacheableService = (ICacheableService) service;

			String etag = cacheableService.generateContentHash(query);
			int maxCacheSeconds = cacheableService.getMaxCacheSeconds(query);

			// A zero or negative cache lifetime means no caching, e.g. 0 yields "no-cache" while
			// 60 yields "max-age=60".
			if (maxCacheSeconds > 0) {
				request.setProperty("cache-control",
						"max-age=" + maxCacheSeconds);
			} else {
				addNoCacheHeaderTo(request);
			}

			if (etag != null) {
				Set<String> cachedTags = HttpRequestUtils
						.determineBrowserEtags(request);
				if (cachedTags.contains(etag)) {
					// Returned before the service processes the query; the cache-control property
					// set above still applies.
					return Response.notModified(new EntityTag(etag)).build();
				}
			}
			return null;
		}

		addNoCacheHeaderTo(request);
		return null;
	}

	/** Add no-cache header. */
	private static void addNoCacheHeaderTo(ContainerRequestContext requestContext) {
		requestContext.setProperty("cache-control", "no-cache");
	}

	/** Instantiates and initializes a service. */
	private ISolmeRioService createAndInitService(
			Class<? extends ISolmeRioService> serviceClass,
			String projectOrAlias, User user,
			IServiceProfiler profilingSupport, ISolmeRioLogger logger)
			throws ServiceException {
		try {
			ISolmeRioService service = serviceClass.newInstance();
			boolean readCaching = serviceClass
					.isAnnotationPresent(ReadCacheEnabled.class);

			service.init(staticServiceContext.constructServiceInfo(
					projectOrAlias, user, profilingSupport, logger, readCaching));
			return service;
		} catch (InstantiationException | IllegalAccessException e) {
			throw new InternalServiceException(
					"Could not create service " + serviceClass, e);
		} catch (SchemaNotFoundException e) {
			// A missing schema is reported as not found rather than as an internal error.
			throw new ServiceNotFoundException(
					"Could not create service due to storage problems: "
							+ e.getMessage(),
					e);
		} catch (StorageException e) {
			throw new InternalServiceException("Could not create service due "
					+ "to storage problems: " + e.getMessage(), e);
		}
	}

	/**
	 * Finds the service for the given target.
	 * 
	 * @param global
	 *            do we need a global service (true), or a project service
	 *            (false)?
	 */
	private static Pair<Class<? extends ISolmeRioService>, String> findService(
			String target, boolean global) throws ServiceNotFoundException {
		Pair<String, Class<? extends ISolmeRioService>> prefixAndServiceClass;
		if (global) {
			prefixAndServiceClass = ServiceRegistry.getInstance()
					.findGlobalService(target);
		} else {
			prefixAndServiceClass = ServiceRegistry.getInstance()
					.findProjectService(target);
		}

		if (prefixAndServiceClass == null) {
			throw new ServiceNotFoundException(
					"No service found for target " + target);
		}

		// The matched prefix and one following slash are removed. Example: target "a/b/c" with
		// prefix "a/b" yields "c".
		String newTarget = StringUtils.stripPrefix(target,
				prefixAndServiceClass.getFirst());
		newTarget = StringUtils.stripPrefix(newTarget, "/");
		return new Pair<>(prefixAndServiceClass.getSecond(), newTarget);
	}
}
