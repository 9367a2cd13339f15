package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * An empty array demands no global permission at all, because the checker loops over the entries.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
/**
 * This annotation denotes, that a global permission is required.
 */
public @interface ARequiresGlobalPermission {

	/** The required permissions (each must apply). */
	EGlobalPermission[] value();

}
