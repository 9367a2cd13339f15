package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field of a processor (or parameter object) as a parameter with a single attribute
 * that occurs at most once. The field is set to the attribute's value.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioFieldParameter {

	/** Name of the parameter. */
	String parameter();

	/** Name of the attribute. */
	String attribute();

	/** Description of the parameter. */
	String description() default "";

	/** Whether the parameter may be omitted; the field then keeps its initial value. */
	boolean optional() default false;
}
