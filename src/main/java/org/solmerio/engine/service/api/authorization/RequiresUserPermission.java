package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/**
 * Annotation for endpoints that should be restricted by the service permissions.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresUserPermission {

	/**
	 * The {@link EBasicPermission}s checked in a call.
	 */
	public EBasicPermission[] value();

	/**
	 * The name of the path parameter that contains the user names.
	 */
	public String entityPathParameter() default "user";
}
