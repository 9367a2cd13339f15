package org.solmerio.engine.service.api.doc;

import java.lang.reflect.Method;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.api.versioning.APublicApi;

/**
 * This is the swagger-doc {@link io.swagger.v3.jaxrs2.Reader} that is configured to only show
 * public APIs.
 */
public class PublicApiReader extends ApiReader {

    @Override
    protected boolean shouldHideService(Method method) {
        // The parent's rules apply first, so web UI services stay hidden even if they carry a
        // public API annotation.
        if (super.shouldHideService(method)) {
            return true;
        }

        APublicApi publicApiAnnotation = ServiceAnnotationUtils.getMethodOrClassAnnotation(APublicApi.class, method);
        // The annotation may sit on the method or its class; without it the service is hidden.
        return publicApiAnnotation == null;
    }
}
