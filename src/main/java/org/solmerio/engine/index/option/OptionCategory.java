package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Assigns an option class to a category, in which options are ordered by their ordering hint. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface OptionCategory {

	/** The category of the option. */
	EOptionCategory category();

	/** Options with lower hints come first within their category. */
	int orderingHint() default 0;
}
