package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This annotation denotes that project permissions are needed for a REST
 * method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ARequiresProjectPermission {

	/** Required permissions (each must apply). */
	EProjectPermission[] value();

	/** Name of the path parameter referring either to a project index entry
	 * or an alias of that entry.
	 * */
	String entityPathParameter() default "project";

}
