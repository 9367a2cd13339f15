package org.solmerio.engine.service.api.provider;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.regex.Pattern;

/**
 * Gives the flags (as for {@link Pattern#compile(String, int)}, e.g. {@link Pattern#CASE_INSENSITIVE}) with which
 * a {@link Pattern} request parameter is compiled by {@link PatternConverterProvider}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
public @interface RegExFlags {

	/** The flags, combined with bitwise or. */
	int value();
}
