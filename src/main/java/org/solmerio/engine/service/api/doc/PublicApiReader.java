/*
 * Documents only endpoints that carry a PublicApi annotation on the method or its class, on top of
 * the parent's Web UI filter.
 */
package org.solmerio.engine.service.api.doc;

import java.lang.reflect.Method;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.PublicApi;

/**
 * {@link ApiReader} that hides services not marked with {@link PublicApi}.
 */
public class PublicApiReader extends ApiReader {

	@Override
	protected boolean shouldHideService(Method method) {
		if (super.shouldHideService(method)) {
			return true;
		}
		PublicApi publicApiAnnotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(PublicApi.class,
				method);
		// A method counts as public only when the annotation is found.
		return publicApiAnnotation == null;
	}
}
