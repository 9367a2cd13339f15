package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * With a non-GLOBAL scope, every permission is checked against every value of entityPathParameter,
 * so that path parameter must exist on the annotated method.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * This annotation denotes, that a basic permission (on users, groups, projects) is required
 * for a resource.
 * 
 * For the permission check to work either the scope must be {@link EBasicPermissionScope#GLOBAL} 
 * or the entityPathParameter must name the path parameter containing the user/group/project.
 */
public @interface ARequiresBasicPermission {

	/**
	 * The scope of the basic permission, which defines, whether global, user, group or project-based permissions are needed 
	 */
	EBasicPermissionScope scope();
	
	/**
	 * The permissions for each of the resolved user/group/project path parameters. If multiple are given each of them is needed.
	 */
	EBasicPermission[] permissions();
	
	/**
	 * A &#64;PathParam denoting which user/project/group is the object of the permission check.
	 * This value is ignored for scope {@link EBasicPermissionScope#GLOBAL}
	 */
	String entityPathParameter();
	
}
