package org.solmerio.engine.service.api.logging;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceHandlerUtils;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * A response filter that writes information about the service call to the service log and, if applicable, to the
 * critical event log.
 */
@Provider
public class ServiceLoggingFilter implements ContainerResponseFilter {

	/** The logger for this class. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Key for critical event messages on the request context */
	private static final String CRITICAL_EVENT_MESSAGE_KEY = MelnevoServiceCriticalEvent.class.getName();

	@Context
	private HttpServletRequest servletRequest;

	/** See {@link IStaticServiceContext}. */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** See {@link ResourceInfo}. */
	@Context
	private ResourceInfo resourceInfo;

	/** See {@link IRecordingLogger}. */
	@Context
	private IRecordingLogger logger;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		String target = requestContext.getUriInfo().getPath();

		// ignore apple-touch-icon requests
		if (target.startsWith("apple-touch-icon")) {
			return;
		}

		// Resolves to the authenticated username, otherwise an anonymous marker with the remote
		// address when the servlet request is available, otherwise a plain anonymous marker.
		String username = getUsernameOrIpAddress(requestContext);

		String criticalEventMessage = getCriticalEventMessage(requestContext, response);

		// The recording logger holds the messages collected during this request, so its error and
		// warning counts describe this call only.
		writeServiceLog(target, requestContext, username, logger, criticalEventMessage, staticServiceContext);
	}

	/**
	 * Tries to determine the project id from the request.
	 * 
	 * @return The project id, or <code>null</code> if it could not be
	 *         determined reliably.
	 */
	private static String determineProjectName(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		try {
			String projectName = ServiceHandlerUtils.determineProject(requestContext);
			if (projectName == null) {
				return null;
			}

			ProjectInfo project = staticServiceContext.getProjectIndex().resolveProject(projectName);
			// Projects that are missing, being deleted or being reanalyzed yield null, so the
			// entry is logged without a project rather than against a project in transition.
			if (project == null || project.isDeletingOrReanalyzing()) {
				return null;
			}

			return project.getId();
		} catch (ServiceNotFoundException | StorageException e) {
			LOGGER.error("Error determining project name from target " + requestContext.getUriInfo().getRequestUri()
					+ ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Creates and writes service log entries for this service call.
	 */
	private static void writeServiceLog(String target, ContainerRequestContext requestContext, String username,
			IRecordingLogger logger, String criticalEventMessage, IStaticServiceContext staticServiceContext) {

		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);

		// One timestamp is shared by the short and detailed entries so they can be matched to each
		// other.
		long now = DateUtils.getNow().getTime();

		String loggedUsername = LogServiceUtils.determineLoggedUserName(
				staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers(), username,
				staticServiceContext.getMetaIndex());

		String projectName = determineProjectName(requestContext, staticServiceContext);

		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target,
				requestContext.getMethod(), loggedUsername,
				HttpRequestUtils.createParameterString(requestContext), errorCount, warningCount, projectName);
		DetailedServiceLog detailedServiceLog = null;
		// The detailed log with the full messages is only built when at least one error or warning
		// was recorded; otherwise null is passed on.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages());
		}

		// The critical event log is written before the ordinary service log and reuses the same
		// short entry and detailed log.
		if (criticalEventMessage != null) {
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(shortServiceLog,
					criticalEventMessage, projectName);

			ServiceHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getMainStorageSystemProvider(), projectName);
		}

		ServiceHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(),
				staticServiceContext.getMainStorageSystemProvider(), projectName);
	}

	/**
	 * Looks for a {@link MelnevoServiceCriticalEvent} annotation on the method or class and returns its message,
	 * falling back to the message set on the request context.
	 */
	private String getCriticalEventMessage(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// Without a resource method, for example on unmatched paths, there is nothing to look
		// annotations up on.
		if (resourceInfo.getResourceMethod() == null) {
			// request was not handled by a resource method, ignore for critical events
			return null;
		}

		// Any non-2xx status, including redirects, suppresses the critical event.
		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			// only successful requests cause critical event logs
			return null;
		}

		MelnevoServiceCriticalEvent criticalEvent = ServiceAnnotationUtils
				.getMethodOrClassAnnotation(MelnevoServiceCriticalEvent.class, resourceInfo.getResourceMethod());
		// A static annotation takes precedence over a message set at runtime through
		// setCriticalEventMessage.
		if (criticalEvent != null) {
			return criticalEvent.value();
		}

		// Null when no message was set, meaning no critical event is logged.
		return (String) requestContext.getProperty(CRITICAL_EVENT_MESSAGE_KEY);
	}

	/** Returns the username or ip address for the current request. */
	private String getUsernameOrIpAddress(ContainerRequestContext requestContext) {
		User user = AuthenticationFilter.getUser(requestContext);
		if (user != null) {
			return user.getUsername();
		}

		if (servletRequest != null) {
			return "<anonymous:" + servletRequest.getRemoteAddr() + ">";
		}

		return "<anonymous>";
	}

	/**
	 * Sets the critical event message on the request context, which is used by
	 * {@link #getCriticalEventMessage(ContainerRequestContext, ContainerResponseContext)} as a fallback when the
	 * method is not annotated with {@link MelnevoServiceCriticalEvent}.
	 */
	public static void setCriticalEventMessage(ContainerRequestContext requestContext, String criticalEventMessage) {
		// The class name is used as the property key to avoid clashes with other request
		// properties. Calling this again overwrites the earlier message.
		requestContext.setProperty(CRITICAL_EVENT_MESSAGE_KEY, criticalEventMessage);
	}
}
