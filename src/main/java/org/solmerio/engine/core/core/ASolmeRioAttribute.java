package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names an argument of a method annotated with {@link ASolmeRioParameter} as attribute. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ASolmeRioAttribute {

	/** Value of {@link #defaultValue()} stating that the attribute has no default and must be given. */
	String NO_DEFAULT_VALUE = "\u0000no-default";

	/** Name of the attribute. */
	String name();

	/** Description of the attribute. */
	String description() default "";

	/** Value used when the attribute is not given in an occurrence of the parameter. */
	String defaultValue() default NO_DEFAULT_VALUE;
}
