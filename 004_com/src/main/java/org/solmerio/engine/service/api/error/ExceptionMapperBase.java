package org.solmerio.engine.service.api.error;

import javax.inject.Provider;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.solmerio.engine.index.run.IRecordingLogger;
import org.solmerio.engine.service.handler.HttpRequestUtils;

/**
 * Base class for exception mappers.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/*
	 * The request and logger contexts are injected via providers, so the concrete instances for the
	 * current request are resolved only when the exception mapper is executed.
	 */
	@Context
	protected Provider<ContainerRequestContext> requestProvider;
	@Context
	protected Provider<IRecordingLogger> loggerProvider;

	/**
	 * A 404 for an HTML request gets the HTML error page. Every other case, including other
	 * statuses on HTML requests, gets a plain-text page built from the exception.
	 */
	protected Response buildResponse(int httpStatusCode, T e) {
		// This is resolved per call so the request being answered is the one used.
		ContainerRequestContext requestContext = requestProvider.get();
		Response.ResponseBuilder errorResponse = Response.status(httpStatusCode);

		// If we are here at all then there has been an error prev. to our entry -> simple text.
		// There are two cases where we want a text/html page:
		// a) If a user queries a service that does not exist and performs a GET request
		// b) If a user queries a file that does not exist and wants to receive the default http 404 page
		if (httpStatusCode == Response.Status.NOT_FOUND.getStatusCode()
				&& HttpRequestUtils.isHtmlRequest(requestContext.getUriInfo().getPath())) {
			errorResponse.type(MediaType.TEXT_HTML_TYPE).entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else {
			errorResponse.type("text/plain").entity(HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}

		return errorResponse.build();
	}

}
