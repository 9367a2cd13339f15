/*
 * Decides per resource method which security filters JAX-RS applies. Methods marked
 * ARequiresNoLogin get none. Methods marked ARequiresNoPermission get only authentication. All
 * other methods get authentication followed by the authorization check.
 */
package org.solmerio.engine.service.api.feature;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.authentication.ARequiresNoLogin;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.authorization.ARequiresNoPermission;
import org.solmerio.engine.service.api.authorization.AuthorizationCheckFilter;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;

/**
 * Registers authentication/authorization filters as request filters for resource methods that match JAX-RS.
 */
@Provider
public class AuthServiceFeature implements DynamicFeature {

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo ri, FeatureContext ctx) {
		// methods that require no login get neither authentication nor authorization filters
		ARequiresNoLogin anonymousServiceAnnotation = ServiceAnnotationUtils.getMethodAnnotation(ri,
				ARequiresNoLogin.class);
		// Returning before any registration keeps anonymous endpoints, such as the OpenAPI
		// resource, free of both filters.
		if (anonymousServiceAnnotation != null) {
			return;
		}

		// Registered before the permission check, so every method needing login is authenticated
		// even when it skips authorization.
		ctx.register(AuthenticationFilter.class);

		ARequiresNoPermission noPermissionNeededAnnotation =
				ServiceAnnotationUtils.getMethodAnnotation(ri, ARequiresNoPermission.class);
		if (noPermissionNeededAnnotation != null) {
			return;
		}
		// Only reached when neither marker annotation is present on the method.
		ctx.register(AuthorizationCheckFilter.class);
	}

}
