package org.solmerio.engine.service.api.feature;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.AuthorizationCheckFilter;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.glassfish.jersey.server.wadl.processor.OptionsMethodProcessor;

/**
 * Activates request filters for the new Jetty services that take care of logging a user in (authentication) and
 * checking permissions (authorization).
 * If the {@link RequiresNoPermission} annotation is specified for the processed service, then no authorization filter
 * will be added, although authentication will still be done.
 * If the {@link RequiresNoLogin} annotation is specified for the processed service, then no authentication or
 * authorization filter will be added.
 */
@Provider
public class AuthServiceFeature implements DynamicFeature {

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo ri, FeatureContext ctx) {
		// A prefix match is used so that nested or generated classes of the options processor are
		// also excluded.
		if (ri.getResourceClass().getName().startsWith(OptionsMethodProcessor.class.getName())) {
			// this is the auto-generated "options" service. Don't apply our filters. 
			return;
		} else {
			RequiresNoLogin anonymousServiceAnnotation = ServiceAnnotationUtils.getMethodAnnotation(ri,
					RequiresNoLogin.class);
			// A service marked as needing no login gets neither filter, so it also gets no
			// authorization check.
			if (anonymousServiceAnnotation != null) {
				return;
			}
		}

		// Authentication is registered before the permission check is decided, so a service marked
		// as needing no permission still requires a login.
		ctx.register(AuthenticationFilter.class);
		
		RequiresNoPermission noPermissionNeededAnnotation = ServiceAnnotationUtils
				.getMethodAnnotation(ri, RequiresNoPermission.class);
		if (noPermissionNeededAnnotation != null) {
			return;
		}
		

		// Authorization is added only after authentication, so it is reached only when both
		// annotations are absent.
		ctx.register(AuthorizationCheckFilter.class);
	}
}
