package org.solmerio.engine.service.api.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to add to resource methods to specify that a request causes a
 * critical event log entry if successful. The annotation is evaluated by
 * {@link ServiceLoggingFilter}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MelnevoServiceCriticalEvent {

    /** Returns the message for the critical event log. */
    String value();

}
