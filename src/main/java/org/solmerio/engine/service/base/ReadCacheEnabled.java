package org.solmerio.engine.service.base;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tags a service as read-caching enabled, i.e. it will never write to the index
 * and consequently ensures the freshness of the cache.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReadCacheEnabled {
}
