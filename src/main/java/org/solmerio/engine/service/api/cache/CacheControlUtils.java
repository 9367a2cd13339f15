package org.solmerio.engine.service.api.cache;

import javax.ws.rs.core.CacheControl;

/**
 * Utility class to create {@link CacheControl} instances given a {@link ACache} annotation.
 */
class CacheControlUtils {

    /** Turn an interface description into a CacheControl header */
    /* package */  static CacheControl initCacheControl(ACache cache) {
        CacheControl cacheControl = new CacheControl();
        if (cache.isPrivate()) {
            // we only enable private for actual ACache annotations
            cacheControl.setPrivate(true);
        }
        // The annotation default of -1 means "unset", so max-age is only emitted when a value of
        // zero or more was given; 0 is kept and marks the response stale at once.
        if (cache.maxAge() > -1) {
            cacheControl.setMaxAge(cache.maxAge());
        }
        cacheControl.setMustRevalidate(cache.mustRevalidate());
        cacheControl.setNoStore(cache.noStore());
        cacheControl.setNoTransform(cache.noTransform());
        return cacheControl;
    }

    /**
     * Creates a simple no cache cache-control.
     */
    /* package */  static CacheControl initNoCacheControl() {
        // Used for non-GET methods, unannotated methods and when caching is disabled by
        // configuration.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);
        return cacheControl;
    }
}
