package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Includes the parameter documentation from a service into another service. So,
 * for example, the comment service can link parameters from the version
 * selection parameters.
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AIncludeSolmeRioServiceParameterDocs {

	/** Class to extract parameter documentation from. */
	Class<?> classWithParameters();

}
