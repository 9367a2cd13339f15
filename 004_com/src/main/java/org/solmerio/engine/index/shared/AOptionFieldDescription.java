package org.solmerio.engine.index.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that describes an option field but doesn't generate a new section.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AOptionFieldDescription {

	/** Return the description of a field */
	String description();

	/**
	 * List of dependencies as explained in {@link AWorkerOption}
	 */
	String[] dependentOptions() default {};
}
