package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Description of a option to be set. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ConfigExposed {

	/** Returns the name (human readable) of the option. May contain blanks. */
	String name();

	/** Returns the description (short) of the option */
	String description();

	/** Returns the visibility of the option. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Returns the validator for the option. */
	@SuppressWarnings("rawtypes")
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;

	/** Returns whether the value is a multiline text. */
	boolean multilineText() default false;

	/**
	 * Returns whether the check report requires a re-analysis on changes to this option.
	 * Defaults to <code>true</code>.
	 */
	boolean changeRequiresReAnalysis() default true;

	/**
	 * The names of other options that depend on the value of this option. When this
	 * option changes the other changed as well next time the dependent option is read. As
	 * reading a dependent option after the changing the first one is not guaranteed dtos
	 * should reset he changed option in addition to the dependend one to a value that
	 * invalidates caching.
	 */
	String[] dependentOptions() default {};
}
