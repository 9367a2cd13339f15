package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;

/**
 * This annotation denotes that user permissions are needed for a REST
 * method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ARequiresUserPermission {

	/** Required permissions (each must apply). */
	EBasicPermission[] value();
	
	/**
	 * A &#64;PathParam denoting which user is the object of the permission check. 
	 */
	String entityPathParameter() default "user";

}
