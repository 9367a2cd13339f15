package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method of a processor (or parameter object) as a parameter. Each method argument
 * is an attribute of the parameter and carries {@link ASolmeRioAttribute}. The method is called
 * once per occurrence of the parameter.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ASolmeRioParameter {

	/** Name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description() default "";

	/** Minimal number of occurrences. */
	int minOccurrences() default 0;

	/** Maximal number of occurrences; -1 means unbounded. */
	int maxOccurrences() default -1;
}
