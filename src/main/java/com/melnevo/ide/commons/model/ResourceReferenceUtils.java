package com.melnevo.ide.commons.model;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.solmerio.lib.commons.uniformpath.RelativeUniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Utility methods related to {@link ResourceReference}
 */
public class ResourceReferenceUtils {

    /**
     * Returns a {@link RelativeUniformPath} from a base {@link ResourceReference} to a resource that is included or
     * equal to the former.
     *
     * @throws IllegalArgumentException if {@link ResourceReference#isAtOrBelow} returns {@code false} for the
     *                                  {@code base} and {@code resource} parameters.
     */
    public static RelativeUniformPath create(ResourceReference base, ResourceReference resource) {
        // Without this check, relativize would return the resource URI itself and produce a bogus
        // absolute path.
        Preconditions.checkArgument(resource.isAtOrBelow(base), "Reference %s must be at or below base %s", resource,
                base);

        URI baseURI = base.toUri();
        URI resourceURI = resource.toUri();
        // For base "file:/p/" and resource "file:/p/a%20b/c/", the relative path is "a%20b/c/",
        // giving segments "a b", "c" and "".
        URI relativeURI = baseURI.relativize(resourceURI);
        Iterable<String> unescapedSegments = getPathSegments(relativeURI);
        Iterable<String> uniformPathEscapedSegments = Iterables.transform(unescapedSegments,
                UniformPath::escapeSegment);
        List<String> uniformPathSegments = Lists.newArrayList(uniformPathEscapedSegments);
        // A folder resource equal to the base relativizes to an empty path, giving one empty
        // segment, which this trims to an empty list.
        if (resource.isFolder()) {
            // Folder paths end with a slash, which yields a trailing empty segment
            uniformPathSegments = uniformPathSegments.subList(0, uniformPathSegments.size() - 1);
        }
        return RelativeUniformPath.of(uniformPathSegments);
    }

    /**
     * Returns the unescaped segments of a URI path.
     */
    public static Iterable<String> getPathSegments(URI uri) {
        // The raw path is split so that an encoded slash inside a segment stays part of that
        // segment.
        Iterable<String> uriEscapedSegments = Splitter.on('/').split(uri.getRawPath());
        return Iterables.transform(uriEscapedSegments, ResourceReferenceUtils::unescapeURIPathSegment);
    }

    private static String unescapeURIPathSegment(String pathSegment) throws AssertionError {
        try {
            // URLDecoder also turns '+' into a space, which differs from URI path decoding, so '+' is encoded first.
            return URLDecoder.decode(pathSegment.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError("Cannot happen; UTF-8 is always supported", e);
        }
    }

}
