package org.solmerio.engine.index.shared;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Annotation for IOptions to specify the name of the field in the UI. */
@Documented
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AOptionFieldDescription {

	/** Description of the field in the UI. */
	String description();

}
