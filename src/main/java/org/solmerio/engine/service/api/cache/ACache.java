package org.solmerio.engine.service.api.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;

/**
 * This annotation is used to define cache control parameters and enable response caching for a
 * specific API endpoint. To the end, there can also be multiple custom
 * {@link org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor} instances defined,
 * which are the seen as the values that make up the ETag.
 * If they are left empty, {@link org.solmerio.engine.service.api.cache.ServerCacheHitFilter} and
 * {@link ServerCacheInterceptor} will be used, instead of the {@link ETagRevalidationFilter}.
 * It can be placed on classes and methods, with the second overriding the first if present on both.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ACache {

    /**
     * Specifies the maximum amount of time that a representation will be considered fresh.
     */
    int maxAge() default -1;

    /**
     * Indicates that any cache MUST NOT store any part of either this request or any response to it.
     */
    boolean noStore() default false;

    /**
     * If {@link #noTransform()} is set, the cache or transcoding proxy MUST NOT change any aspect of
     * the entity-body
     */
    boolean noTransform() default false;

    /**
     * Once the response has become stale, a cache MUST NOT use the response to satisfy subsequent
     * requests without successful validation on the origin server.
     */
    boolean mustRevalidate() default false;

    /**
     * Private implies single user caches. If set to true, "private" is present in the CacheControl
     * header.
     */
    boolean isPrivate() default false;

    /**
     * List of {@link IETagContributor} implementations that should be used to generate the ETag for
     * this resource.
     */
    Class<? extends IETagContributor>[] eTagContributors() default {};
}
