package org.solmerio.engine.core.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Documents a constant that is used as key for values stored by processors. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASolmeRioKey {

	/** Description of the value stored under the key. */
	String description();

	/** Fully qualified name of the type of the value stored under the key. */
	String type();
}
