package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Annotation for endpoints that should be restricted by the service permissions.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresProjectPermission {

	/**
	 * The {@link EProjectPermission}s checked in a call.
	 */
	public EProjectPermission[] value();

	/**
	 * The name of the path parameter that contains the name of the project. If the endpoint has no such path
	 * parameter, an exception will be thrown.
	 */
	public String entityPathParameter() default "project";
}
