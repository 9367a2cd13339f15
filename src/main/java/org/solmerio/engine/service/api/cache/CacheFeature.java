package org.solmerio.engine.service.api.cache;

import java.lang.reflect.Method;

import javax.ws.rs.GET;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.core.CacheConfiguration;
import org.glassfish.hk2.api.ServiceLocator;

/**
 * Sets the cache control for each method and configures the output caching.
 */
@Provider
public class CacheFeature implements DynamicFeature {
    @Context
    private ServiceLocator scopedLocator;

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Method method = resourceInfo.getResourceMethod();
        ACache cache = ServiceAnnotationUtils.getMethodOrClassAnnotation(ACache.class, method);

        // Every method gets a cache-control filter: uncached methods still get an explicit
        // no-cache header.
        if (!shouldCacheResource(method, cache)) {
            CacheControl cacheControl = CacheControlUtils.initNoCacheControl();
            injectAndRegister(context, new CacheControlFilter(cacheControl));
        } else {
            CacheControl cacheControl = CacheControlUtils.initCacheControl(cache);
            injectAndRegister(context, new CacheControlFilter(cacheControl));

            // Without ETag contributors the response is cached on the server; with contributors
            // the client revalidates against a computed ETag instead, so the two mechanisms are
            // never registered together.
            if (cache.eTagContributors().length == 0) {
                injectAndRegister(context, new ServerCacheHitFilter());
                injectAndRegister(context, new ServerCacheInterceptor());
            } else {
                injectAndRegister(context, new ETagRevalidationFilter(cache));
            }
        }
    }

    private void injectAndRegister(FeatureContext context, Object component) {
        scopedLocator.inject(component);
        context.register(component);
    }

    /**
     * Check whether the given method should be cached. It is only cached, if it offers an ACache
     * annotation, if it is a GET method and caching has not been disabled via the config file.
     */
    private static boolean shouldCacheResource(Method method, ACache cache) {
        // The configuration check runs first, so with caching disabled no method is cached even if
        // it is annotated.
        return !CacheConfiguration.getInstance().isServiceCacheDisabled()
                && method.isAnnotationPresent(GET.class) && cache != null;
    }
}
