package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores the user interface type of service.
 * 
 * @deprecated Use annotation {@link ASolmeRioService#type()} instead.
 */
@Deprecated
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioServiceType {

	/** Type of the service. */
	ESolmeRioServiceType value();

}
