package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Annotation;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.permissions.UnauthorizedException;

/**
 * Base class for annotated permission checks. Classes extending this class can check whether a user has the
 * permissions required to call an annotated endpoint in the {@link AuthorizationCheckFilter}.
 */
public abstract class AnnotatedPermissionCheckerBase<T extends Annotation> {

	/** The annotation type for the checker */
	private final Class<T> annotationClass;

	/** The resource information about the requested endpoint. */
	protected ResourceInfo resourceInfo;

	/** The URI information of the request. */
	protected UriInfo uriInfo;

	/** The service information. */
	protected ISolmeRioServiceInfo info;

	/**
	 * @param annotationClass
	 *            The annotation type the permission check performs.
	 */
	protected AnnotatedPermissionCheckerBase(Class<T> annotationClass) {
		this.annotationClass = annotationClass;
	}

	/**
	 * Performs the permission check.
	 *
	 * @return <code>true</code> if the check was performed (i.e. the endpoint was annotated with the required
	 *         annotation), and <code>false</code> otherwise.
	 */
	public boolean check(ResourceInfo resourceInfo, UriInfo uriInfo,
			ISolmeRioServiceInfo info) throws UnauthorizedException, StorageException {
		// These fields are shared state for checkPermission, so a single checker instance is not
		// safe for concurrent requests.
		this.resourceInfo = resourceInfo;
		this.uriInfo = uriInfo;
		this.info = info;

		// Annotations are read from the resource method only, so an endpoint without the
		// annotation is reported as unchecked.
		T annotation = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, annotationClass);

		if (annotation == null) {
			return false;
		}

		// Any exception thrown here, such as a Forbidden or NotFound, propagates before true is
		// returned.
		checkPermission(annotation);
		return true;
	}

	/**
	 * Performs the actual permission check based on the annotated method.
	 */
	protected abstract void checkPermission(T annotation)
			throws UnauthorizedException, StorageException;

	/**
	 * Returns the path parameter value associated with the provided name.
	 * Useful for annotations that define path parameters.
	 *
	 * @throws InternalServerErrorException
	 * 		in case no path parameter with the provided name exists.
	 * @see UriInfo#getPathParameters()
	 */
	protected List<String> getPathParameters(String userPathParameter) {
		MultivaluedMap<String, String> pathParameters = uriInfo.getPathParameters();
		// A missing parameter means the annotation is misconfigured for the endpoint, which is a
		// server fault rather than a client one, so it yields a 500.
		if (pathParameters.containsKey(userPathParameter)) {
			// The parameter may hold several values, and every value is checked.
			return pathParameters.get(userPathParameter);
		}
		throw new InternalServerErrorException(
				"REST endpoint does not contain a " + userPathParameter + " path parameter.");
	}
}
