package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Annotation for services that can raise critical events in Melnevo.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(MelnevoServiceCriticalEvents.class)
public @interface MelnevoServiceCriticalEvent {

	/** The HTTP method that can raise the critical event. */
	EHttpMethod method();

	/** The error message. */
	String message() default "";
}
