package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * {@link Retention} of {@link AOptionFieldDescription} annotated fields. This is used in
 * conjunction with {@code long} type fields, indicating a date given as epoch milliseconds.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface ADateOption {
	/* Marker interface */
}
