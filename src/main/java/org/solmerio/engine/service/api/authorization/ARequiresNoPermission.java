package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation denotes that an api route requires no permissions. In
 * principle every call to an api route is allowed; that does not mean however,
 * that all information can be shown to a user.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ARequiresNoPermission {

	/**
	 * Reason for why no permission is required, e.g. because this api path just
	 * forwards the user to a projects page.
	 */
	String description() default "The API requires no permissions";
}
