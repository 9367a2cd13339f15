package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a processor that holds a parameter object (usually an
 * {@link ISolmeRioParameterObject}). The parameters of the object become parameters of the
 * processor. The field must be initialized when the processor is constructed.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioParameterObject {
	// marker
}
