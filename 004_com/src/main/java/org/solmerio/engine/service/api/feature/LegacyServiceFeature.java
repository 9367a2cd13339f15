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
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.handler.ServiceMainHandler;

/**
 * Registers ServiceInfoProvider for all resource methods except those of the ServiceMainHandler, after checking that
 * no legacy service annotations are used.
 */
@Provider
public class LegacyServiceFeature implements DynamicFeature {

	/**
	 * Annotations of the older SolmeRio service framework. Finding any of them on a resource method
	 * aborts its configuration.
	 */
	private static final List<Class<? extends Annotation>> DISALLOWED_ANNOTATIONS = Arrays.asList(
			ASolmeRioAnonymousService.class,

			//SolmeRio services
			ASolmeRioServiceType.class, ASolmeRioService.class, ASolmeRioServiceMethodDoc.class,
			ASolmeRioServiceParameterDoc.class, ASolmeRioServiceDoc.class, AMelnevoServiceCriticalEvent.class,
			AIncludeSolmeRioServiceParameterDocs.class);

	/** {@inheritDoc} */
	@Override
	public void configure(ResourceInfo ri, FeatureContext featureContext) {
		// The check runs before the ServiceMainHandler exemption, so that handler's methods are
		// checked too.
		performAnnotationSanityCheck(ri);

		// The classes are compared exactly, so subclasses of ServiceMainHandler still get
		// ServiceInfoProvider.
		if (ri.getResourceClass() == ServiceMainHandler.class) {
			return;
		}
		featureContext.register(ServiceInfoProvider.class);
	}

	/** This service config must not be used with the new JaxRs services. */
	private static void performAnnotationSanityCheck(ResourceInfo ri) {
		// Stops at the first disallowed annotation found and reports only that one by name.
		for (Class<? extends Annotation> disallowedAnnotation : DISALLOWED_ANNOTATIONS) {
			Annotation annotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(disallowedAnnotation,
					ri.getResourceMethod());
			if (annotation != null) {
				// The exception propagates out of configure, so the method is not registered with
				// a legacy annotation in place.
				throw new IllegalStateException(disallowedAnnotation.getName() + " may not be used for JAX RS services.");
			}
		}
	}
}
