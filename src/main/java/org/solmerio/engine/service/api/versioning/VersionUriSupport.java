package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides support for the URI based version `api/v1.2.3/`. Besides the MIME type, clients may pass the version
 * via the URI.
 * <p>
 * When the version is detected in the URI, it is removed from the path and the accepted media types of the request
 * are replaced by their versioned flavors. In the response, a versioned Content-Type that the client did not
 * originally accept is converted back to a non-versioned one.
 */
@PreMatching
@Provider
public class VersionUriSupport implements ContainerRequestFilter, ContainerResponseFilter {
    /**
     * Matches versioned API paths. Underscores are accepted instead of dots. The patch version may be omitted or be
     * `x`/`X`, in which case it falls back to 0.
     *
     * @see #determineMelnevoVersion(Matcher)
     */
    private static final Pattern VERSIONED_URI = Pattern.compile("api/v([0-9]+)[._]([0-9]+)(?:[._]([0-9]+|[Xx]))?/");

    /**
     * Request property linking the request filter with the response filter of the same request.
     */
    private static final String ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY = "original_accept_header";

    @Override
    public void filter(ContainerRequestContext requestContext) {
        UriInfo uriInfo = requestContext.getUriInfo();
        String eventuallyVersionedPath = uriInfo.getPath();

        Matcher matcher = VERSIONED_URI.matcher(eventuallyVersionedPath);
        // lookingAt anchors the match at the path start, so "api/v" further inside the path is
        // ignored.
        if (matcher.lookingAt()) {
            // The lookingAt call above enabled the group(i) calls
            EMelnevoVersion version = determineMelnevoVersion(matcher);

            // Example: "api/v7.1/projects" becomes "api/projects".
            String nonVersionedPath = matcher.replaceFirst("api/");

            // Replace the path (which is now without version) and inject the version into the Accept header...
            UriBuilder newUri = UriBuilder.fromUri(uriInfo.getRequestUri()).replacePath(nonVersionedPath);
            requestContext.setRequestUri(newUri.build());

            // Capture the MIME-type media types such that we can adjust the response to have a proper Content-Type header.
            requestContext.setProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY, requestContext.getAcceptableMediaTypes());

            List<MediaType> versionedMediaTypes = VersionedMediaTypeUtils
                    .convertToVersionedMediaTypes(requestContext.getAcceptableMediaTypes(), version);
            // The client's Accept types are replaced, not extended, so only versioned types remain
            // acceptable.
            requestContext.getHeaders()
                    .put("Accept", CollectionUtils.map(versionedMediaTypes, MediaType::toString));
        }
    }

    /**
     * For requests with a version in the URI, converts a response media type that the client did not originally
     * accept back to its non-versioned form.
     */
    @Override
    public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
        List<MediaType> originalAcceptedMediaTypes =
                (List<MediaType>) requestContext.getProperty(ORIGINAL_ACCEPTED_MEDIA_TYPES_KEY);
        // Only requests that carried a version in the URI are adjusted.
        if (originalAcceptedMediaTypes == null) {
            return;
        }

        MediaType mediaType = responseContext.getMediaType();
        if (mediaType == null || originalAcceptedMediaTypes.contains(mediaType)) {
            // Nothing to convert back
            return;
        }
        // A versioned "+json" type is reported as plain JSON when the client did not ask for it
        // directly.
        responseContext.getHeaders()
                .putSingle("Content-Type", VersionedMediaTypeUtils.convertToNonVersionedMediaType(mediaType)
                        .toString());
    }

    /**
     * {@link org.solmerio.engine.service.api.versioning.VersionUriSupport#VERSIONED_URI} must be matched against the URI
     * that is being requested. The matcher must already have a result (i.e., {@link Matcher#lookingAt()} or
     * {@link Matcher#find()} has been called and must have succeeded!
     */
    private static EMelnevoVersion determineMelnevoVersion(Matcher matcher) {
        // The regex allows only digits here, though very long values would overflow int and throw.
        int majorVersion = Integer.parseInt(matcher.group(1));
        int minorVersion = Integer.parseInt(matcher.group(2));
        String patchVersionString = matcher.group(3);
        if (patchVersionString == null || patchVersionString.toLowerCase().equals("x")) {
            // A missing or wildcard patch version falls back to 0
            patchVersionString = "0";
        }
        int patchVersion = Integer.parseInt(patchVersionString);
        return getClosestMatchingMelnevoVersion(majorVersion, minorVersion, patchVersion);
    }

    /**
     * Returns the closest matching version provided in {@link EMelnevoVersion}.
     */
    static EMelnevoVersion getClosestMatchingMelnevoVersion(int majorVersion, int minorVersion, int patchVersion) {
        EMelnevoVersion bestMatch = EMelnevoVersion.VERSION_1_0_0;
        for (EMelnevoVersion version : EMelnevoVersion.values()) {
            // Requires to be listed in the enum in ascending order
            if (version.major < majorVersion || (version.major == majorVersion && (version.minor < minorVersion
                    || (version.minor == minorVersion && version.patch <= patchVersion)))) {
                bestMatch = version;
            }
        }
        // Requests below every known version fall back to the first version.
        return bestMatch;
    }
}
