package org.solmerio.engine.persistence.cache;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an indexer that uses the given {@link StorageCacheBase} caches for the indices it calculates.
 * 
 * WARNING: Be aware that having the same data (same hist revision for ex.) stored in a different storage system object
 * may result in different indices.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IndexWithCache {

	/** All index caches that the annotated indexer uses. */
	Class<? extends StorageCacheBase>[] value();
}
