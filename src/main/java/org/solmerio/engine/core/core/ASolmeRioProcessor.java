package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class implementing {@link ISolmeRioProcessor} as a processor that triggers can run. Its
 * parameters are the members annotated with {@link ASolmeRioParameter} and
 * {@link ASolmeRioFieldParameter}, including those of its {@link ASolmeRioParameterObject} fields.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASolmeRioProcessor {

	/** Description of what the processor does. */
	String description() default "";
}
