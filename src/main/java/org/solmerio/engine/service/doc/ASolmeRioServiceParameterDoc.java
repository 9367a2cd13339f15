package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/** Provides descriptions for one of HTTP parameters. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Repeatable(ASolmeRioServiceParameterDocs.class)
public @interface ASolmeRioServiceParameterDoc {

	/** Name of the parameter. */
	String name();

	/** Description of the parameter. */
	String description();

	/** Indicator for mandatory parameters. */
	boolean required() default false;

	/**
	 * The HTTP methods for which the parameter is applicable. If none is specified, the description applies to all
	 * methods.
	 */
	EHttpMethod[] methods() default {};

}
