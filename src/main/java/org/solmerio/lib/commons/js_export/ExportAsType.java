package org.solmerio.lib.commons.js_export;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Overrides the type under which a member of an exported type appears in the generated JavaScript/TypeScript type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface ExportAsType {

	/** The JavaScript/TypeScript type expression to use. */
	String value();
}
