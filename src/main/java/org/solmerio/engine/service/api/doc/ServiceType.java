package org.solmerio.engine.service.api.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service type. We use this to distinguish debug / UI specific end-points from general ones. This is used for
 * analysis and documentation of endpoints.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface ServiceType {

	// Read through ServiceAnnotationUtils.getServiceType; a WEB_UI value removes the endpoint from
	// every generated definition.
	EServiceType value();

}
