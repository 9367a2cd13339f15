package org.solmerio.engine.service.api.versioning;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.MediaType;

/**
 * Utilities to handle versioned media types.
 */
public class VersionedMediaTypeUtils {
    private static final String APPLICATION_TYPE = "application";

    /**
     * Checks whether the subtype of the media type equals the given subtype or ends with "+" and the given subtype.
     */
    public static boolean isApplicableForSubtype(MediaType mediaType, String subtype) {
        // Example: both "json" and "vnd.melnevo.v1+json" qualify for subtype "json".
        return mediaType.getSubtype().equals(subtype) || mediaType.getSubtype().endsWith("+" + subtype);
    }

    /**
     * Returns the list of {@link #convertToVersionedMediaType(MediaType, EMelnevoVersion)
     * versioned media types} for the given version
     */
    public static List<MediaType> convertToVersionedMediaTypes(List<MediaType> mediaTypes, EMelnevoVersion version) {
        List<MediaType> versionedMediaTypes = new ArrayList<>();
        for (MediaType consumedType : mediaTypes) {
            versionedMediaTypes.add(convertToVersionedMediaType(consumedType, version));
        }
        return versionedMediaTypes;
    }

    /**
     * Returns the vnd.melnevo versioned JSON media type for the given version, only keeping the parameters of the
     * given media type (if any).
     */
    public static MediaType convertToVersionedMediaType(MediaType mediaType, EMelnevoVersion version) {
        if (mediaType == null) {
            // A null type yields the versioned JSON type without parameters.
            return new MediaType(APPLICATION_TYPE, "vnd.melnevo.v" + version + "+json");
        }
        // The type and subtype of the input are discarded; only its parameters, such as charset,
        // carry over.
        return new MediaType(APPLICATION_TYPE, "vnd.melnevo.v" + version + "+json", mediaType.getParameters());
    }

    /**
     * Returns plain JSON for media types with a "+json" subtype; other media types are returned unchanged.
     */
    public static MediaType convertToNonVersionedMediaType(MediaType mediaType) {
        if (mediaType.getSubtype().endsWith("+json")) {
            // Any "+json" subtype collapses to plain JSON, and its parameters are dropped.
            return MediaType.APPLICATION_JSON_TYPE;
        }
        return mediaType;
    }
}
