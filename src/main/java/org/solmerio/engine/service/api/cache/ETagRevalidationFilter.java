package org.solmerio.engine.service.api.cache;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Request filter for validating against an ETag and answering unchanged resources with an ETag
 * header. An ETag is derived for each API method that is annotated with {@link ACache} by using
 * the defined {@link IETagContributor} instances.
 */
public class ETagRevalidationFilter implements ContainerRequestFilter {

    private final ACache cacheAnnotation;

    private final ArrayList<IETagContributor> contributors;

    @Context
    private Request request;

    @Context
    private ISolmeRioServiceInfo serviceInfo;

    /**
     * Contributors are instantiated once here, so a contributor class without a public no-argument
     * constructor fails when the filter is built.
     */
    public ETagRevalidationFilter(ACache cacheAnnotation) {
        this.cacheAnnotation = cacheAnnotation;
        this.contributors = initContributors(cacheAnnotation);
    }

    @Override
    public void filter(ContainerRequestContext request) {
        EntityTag etag = generateETag(request, serviceInfo, contributors);
        // Returns a builder only when the request's If-None-Match matches this ETag; null means
        // the request goes on to the resource.
        Response.ResponseBuilder builder = this.request.evaluatePreconditions(etag);
        if (builder != null) {
            // if ETag didn't change, abort with pre-condition failed
            // 304 is sent automatically when GET + ETag
            request.setProperty("DO NOT CACHE RESPONSE", true);
            CacheControl cc = CacheControlUtils.initCacheControl(cacheAnnotation);
            request.abortWith(builder.cacheControl(cc).header(HttpHeaders.ETAG, etag).build());
        }

        // the etag is passed on as request property for later use
        request.setProperty("etag", etag);
    }

    private static EntityTag generateETag(ContainerRequestContext requestContext,
                                          ISolmeRioServiceInfo serviceInfo, List<IETagContributor> contributors) {
        // Fragments are concatenated in annotation order without separators, so reordering
        // contributors changes every ETag.
        StringBuilder etagBuilder = new StringBuilder();
        for (IETagContributor contributor : contributors) {
            try {
                etagBuilder.append(contributor.generateETagFragment(requestContext, serviceInfo));
            } catch (Exception e) {
                // Any contributor failure turns into a 500 naming the contributor, rather than
                // serving an ETag built from partial data.
                throw new InternalServerErrorException(
                        "Failed to generate ETag fragment with " + contributor.getClass().getSimpleName(),
                        e);
            }
        }
        // Hashing keeps the header short whatever the fragment lengths; with no contributors the
        // digest of the empty string is used.
        return new EntityTag(Digester.createMD5Digest(etagBuilder.toString()));
    }

    /**
     * Uses reflection to create {@link IETagContributor} instances by a public no-arg constructor.
     */
    private static ArrayList<IETagContributor> initContributors(ACache cache) {
        Class<? extends IETagContributor>[] eTagContributors = cache.eTagContributors();
        ArrayList<IETagContributor> contributors = new ArrayList<>();
        for (Class<? extends IETagContributor> eTagContributor : eTagContributors) {
            try {
                // Class.newInstance also passes through checked exceptions thrown by the
                // constructor itself; only the two caught types are reported as a missing public
                // constructor.
                contributors.add(eTagContributor.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new InternalServerErrorException(
                        eTagContributor.getName() + " must have a public no argument constructor.");
            }
        }
        return contributors;
    }

}
