package org.solmerio.engine.service.api.authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation denotes the required permission for a rest resource.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ARequiresComplexPermission {

	/** 
	 * The required complex permission 
	 */
	EComplexPermission value();

}
