package org.solmerio.engine.service.api.filter.request;

import io.swagger.v3.oas.annotations.Parameter;

import java.lang.reflect.AnnotatedElement;
import java.util.ArrayList;
import java.util.Arrays;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * A request filter that verifies the presence of all required query parameters.
 */
@Provider
public class RequiredParameterFilter implements ContainerRequestFilter {

	/** See {@link ResourceInfo}. */
	@Context
	private ResourceInfo resourceInfo;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) {

		ArrayList<AnnotatedElement> inputs = new ArrayList<>();
		// Both the resource method's parameters and the resource class's public fields are
		// checked, so a required query parameter declared as an injected field is enforced the
		// same way as a method argument.
		inputs.addAll(Arrays.asList(resourceInfo.getResourceMethod().getParameters()));
		inputs.addAll(Arrays.asList(resourceInfo.getResourceClass().getFields()));

		// Elements are checked in order and the first missing required parameter aborts the
		// request, so the error names only that one.
		for (AnnotatedElement parameter : inputs) {
			checkIfRequiredAndPresent(requestContext, parameter);
		}
	}

	/**
	 * Checks whether the given parameter is a {@link QueryParam} that is marked as {@link Parameter#required()} and
	 * throws a {@link BadRequestException} if it is missing from the request.
	 */
	private static void checkIfRequiredAndPresent(ContainerRequestContext requestContext, AnnotatedElement parameter) {
		QueryParam queryAnnotation = parameter.getAnnotation(QueryParam.class);
		Parameter parameterDoc = parameter.getAnnotation(Parameter.class);

		// All three conditions must hold: elements without QueryParam, without the Parameter
		// annotation, or with required() false are never rejected. Only the presence of the key is
		// checked, so an empty value still passes.
		if (queryAnnotation != null && parameterDoc != null && parameterDoc.required() &&
				!requestContext.getUriInfo().getQueryParameters().containsKey(queryAnnotation.value())) {
			throw new BadRequestException("Required query parameter " + queryAnnotation.value() + " is missing!");
		}
	}
}
