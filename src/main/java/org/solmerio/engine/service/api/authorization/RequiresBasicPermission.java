package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/**
 * Annotation for endpoints that should be restricted by the service permissions.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequiresBasicPermission {

	/**
	 * The {@link EBasicPermissionScope} refering to the entity type of the entities names provided in the
	 * {@link RequiresBasicPermission#entityPathParameter()}.
	 */
	public EBasicPermissionScope scope();

	/**
	 * The {@link EBasicPermission}s checked in a call.
	 */
	public EBasicPermission[] permissions();

	/**
	 * The name of the path parameter that contains the names of the entities the permissions are checked for. If the
	 * endpoint has no such path parameter, an exception will be thrown.
	 */
	public String entityPathParameter();
}
