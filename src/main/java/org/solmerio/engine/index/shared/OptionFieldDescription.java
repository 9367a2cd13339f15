package org.solmerio.engine.index.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Allows user-friendly descriptions to be added to option fields.
 */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OptionFieldDescription {
	/** Returns a textual description of the option. */
	String description();

	/**
	 * Returns a list of option identifiers this option depends on.
	 */
	String[] dependentOptions() default {};
}
