package org.solmerio.engine.service.api.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the type of a service. Mostly used for the swagger-ui, to filter out undesired services.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AServiceType {
    /**
     * Returns the type of the marked service.
     */
    EServiceType value();
}
