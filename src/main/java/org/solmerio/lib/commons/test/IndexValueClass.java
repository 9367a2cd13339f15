package org.solmerio.lib.commons.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class whose instances are stored as values in an index, i.e. which are persisted and thus must stay
 * readable by later versions.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexValueClass {

	/** Whether instances of the class are also contained in backups. */
	boolean containedInBackup() default false;
}
