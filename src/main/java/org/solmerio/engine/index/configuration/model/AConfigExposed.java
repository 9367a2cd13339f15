package org.solmerio.engine.index.configuration.model;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for automatically exposing options through
 * {@link ConfigurationBase#autoExpose()}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AConfigExposed {

	/** The name of the option or metric. */
	String name();

	/** The description of the option or metric. */
	String description();

	/** The visibility of the config item. */
	EConfigVisibility visibility() default EConfigVisibility.DEFAULT;

	/** Validator to be invoked when the option is set (optional). */
	Class<? extends IOptionValueValidator> validator() default IOptionValueValidator.class;
}
