package org.solmerio.lib.commons.options;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public method as command line option; the same as {@link AOption}, which older
 * classes use. The method takes no argument (a flag) or one argument (the option's value,
 * converted to the argument's type). See {@link OptionRegistry}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Option {

	/** The short name used as {@code -x}; the character 0 means none. */
	char shortName() default 0;

	/** The long name used as {@code --name}; empty means none. */
	String longName() default "";

	/** Description of the option, shown in the usage. */
	String description() default "";

	/**
	 * If true, all arguments following the option up to the next option are values of the
	 * option, each passed in a separate call.
	 */
	boolean greedy() default false;
}
