/*
 * Runs for each resource method as JAX-RS configures the application: it fails on any listed
 * legacy annotation that the lookup finds for the method, then registers ServiceInfoProvider for
 * every resource class except ServiceMainHandler. Since the check runs first, ServiceMainHandler
 * is held to the same annotation rule.
 */
package org.solmerio.engine.service.api.feature;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.provider.ServiceInfoProvider;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.handler.ServiceMainHandler;

/**
 * Integrates the legacy Jetty services.
 */
@Provider
public class LegacyServiceFeature implements DynamicFeature {

	/** Disallowed annotations. */
	private static final List<Class<? extends Annotation>> DISALLOWED_ANNOTATIONS = Arrays.asList(
			ASolmeRioAnonymousService.class, ASolmeRioServiceType.class,
			ASolmeRioService.class, ASolmeRioServiceMethodDoc.class,
			ASolmeRioServiceParameterDoc.class, ASolmeRioServiceDoc.class,
			MelnevoServiceCriticalEvent.class, AIncludeSolmeRioServiceParameterDocs.class);


	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo ri, FeatureContext featureContext) {
		performAnnotationSanityCheck(ri);

		// Compared by identity, so a subclass of ServiceMainHandler still gets the provider.
		if (ri.getResourceClass() == ServiceMainHandler.class) {
			// the main handler gets no service info provider
			return;
		}
		// Registered through this feature context, so the provider applies to this resource method
		// only.
		featureContext.register(ServiceInfoProvider.class);
	}

	/**
	 * Checks if any disallowed annotations have been used for this service and
	 * throws an exception if this is the case.
	 */
	private static void performAnnotationSanityCheck(ResourceInfo ri) {
		// Stops at the first match in list order, so the message names just that annotation.
		for (Class<? extends Annotation> disallowedAnnotation : DISALLOWED_ANNOTATIONS) {
			Annotation annotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(disallowedAnnotation,
					ri.getResourceMethod());
			if (annotation != null) {
				// Thrown while the feature configures the resource, not while a request is
				// handled.
				throw new IllegalStateException(disallowedAnnotation.getName()
						+ " may not be used for JAX RS services.");
			}
		}
	}
}
