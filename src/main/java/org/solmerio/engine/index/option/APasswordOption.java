package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Retention} of {@link AOptionFieldDescription} annotated fields. This is used in
 * conjunction with {@link String} type fields.
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface APasswordOption {
	// Marker interface
}
