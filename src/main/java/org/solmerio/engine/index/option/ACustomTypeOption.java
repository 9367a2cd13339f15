package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an option field whose value has a custom (structured) type that is edited by a dedicated editor and stored as
 * it is, instead of being one of the plain parameter types (string, number, boolean, date).
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface ACustomTypeOption {
	// Marker annotation
}
