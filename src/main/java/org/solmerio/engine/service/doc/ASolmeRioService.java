package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.atteo.classindex.IndexAnnotated;

/**
 * Annotation for SolmeRio services. Allows to document the ID/slug, the possible
 * scope (global or project) and type of the service.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@IndexAnnotated
public @interface ASolmeRioService {

	/** The service ID, which is the slug. */
	String id();

	/** The scope of the service */
	ESolmeRioServiceScope[] scopes();

	/** The type of service. Defaults to core. */
	ESolmeRioServiceType type() default ESolmeRioServiceType.CORE;
}
