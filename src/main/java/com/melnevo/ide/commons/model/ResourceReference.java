package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.melnevo.commons.lang.ToStringHelpers;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reference to a local file- or folder resource. Any absolute URI that is hierarchical and not opaque is accepted.
 */
public final class ResourceReference {

    /**
     * JSON key of the only field; renaming it breaks stored references.
     */
    protected static final String URI_PROPERTY = "uri";

    @JsonProperty(URI_PROPERTY)
    private final URI uri;

    /**
     * Creates a new instance for a file at the given path. The path must not end with a forward slash.
     */
    public static ResourceReference forFile(URI file) {
        // A trailing slash is what marks a folder, so a file URI ending in one would be treated as
        // a folder by isFolder.
        Preconditions.checkArgument(!file.getPath().endsWith("/"), "File URIs must not end in a slash: %s", file);
        return new ResourceReference(file);
    }

    /**
     * Creating instances from a {@link Path} object is deliberately prohibited.
     */
    private static ResourceReference forFile(Path file) {
        // Kept private so a call with a Path or File does not resolve to a usable overload.
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * Creating instances from a {@link File} object is deliberately prohibited.
     */
    private static ResourceReference forFile(File file) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * Creates a new instance for a folder at the given path. The path must end with a forward slash.
     */
    public static ResourceReference forFolder(URI folder) {
        // The slash check here matches isFolder, which only looks at the path suffix.
        Preconditions.checkArgument(folder.getPath().endsWith("/"), "Folder URIs must end in a slash: %s", folder);
        return new ResourceReference(folder);
    }

    /**
     * @see #forFile(Path)
     */
    private static ResourceReference forFolder(Path folder) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    /**
     * @see #forFile(File)
     */
    private static ResourceReference forFolder(File folder) {
        throw new UnsupportedOperationException("Deliberately not provided");
    }

    @JsonCreator
    private ResourceReference(@JsonProperty(URI_PROPERTY) URI uri) {
        // Relative URIs are rejected because relativize and Paths.get need an absolute base. The
        // absolute check runs before the null check, so a null URI fails on the first call.
        Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute: %s", uri);
        Preconditions.checkArgument(!uri.isOpaque(), "URI must be hierarchical: %s", uri);
        this.uri = Objects.requireNonNull(uri);
    }

    /**
     * Returns a new URI which is identical to the given URI, except in that it ends with a forward slash, ensuring
     * that {@link ResourceReference#isFolder} is {@code true} for any instance created from this URI.
     */
    public static URI ensurePathHasTrailingSlash(URI uri) {
        try {
            // Without a host, the path is passed with a "//" prefix, so the result keeps a
            // hierarchical shape; with a host, the path is passed as it is.
            return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(),
                    (uri.getHost() == null ? "//" : "") + StringUtils.ensureEndsWith(uri.getPath(), "/"),
                    uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            // The URISyntaxException is rethrown as an AssertionError.
            throw new AssertionError("Cannot happen when 'uri' is syntactically correct", e);
        }
    }

    public boolean isFolder() {
        return uri.getPath().endsWith("/");
    }

    /**
     * Returns whether this resource is a subfolder or file inside of the other resource or is equal to it (but not the
     * other way around).
     */
    public boolean isAtOrBelow(ResourceReference other) {
        // URI.relativize returns its argument unchanged when the other URI is not a prefix, so an
        // unchanged result means "not below". The check is purely textual, so "/a/b" is not seen
        // as below "/a/" unless the base is a prefix of the path.
        URI relativizedUri = other.uri.relativize(uri);
        return !relativizedUri.equals(uri);
    }

    /** Returns the {@link URI} representation of this object. */
    public URI toUri() {
        return uri;
    }

    /**
     * Returns a {@link Path} representation of this object. Throws {@link IllegalStateException} if
     * {@link #hasPath()} is {@code false}.
     */
    public Path toPath() {
        Preconditions.checkState(hasPath(), "URI must use 'file' scheme: %s", uri);
        // Paths.get accepts only file-scheme URIs, hence the hasPath check first.
        return Paths.get(uri);
    }

    /**
     * Tells whether this reference has a {@link #toPath() Path representation}.
     */
    public boolean hasPath() {
        // Only URIs with the "file" scheme are converted via Paths.get.
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns the file extension of this resource.
     * <p>
     * Returns {@link Optional#empty() nothing} if the resource {@link #isFolder() is a folder} or if the resource
     * doesn't have an extension.
     */
    public Optional<String> getExtension() {
        if (isFolder()) {
            return Optional.empty();
        }
        // The last segment of a file path is its name, e.g. "/x/Foo.java" gives "Foo.java". An
        // empty path gives no segment value.
        Iterable<String> pathSegments = ResourceReferenceUtils.getPathSegments(uri);
        return Optional.ofNullable(Iterables.getLast(pathSegments, null)).map(FileSystemUtils::getFileExtension);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uri);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (getClass() != other.getClass()) {
            return false;
        }
        ResourceReference that = (ResourceReference) other;
        return Objects.equals(uri, that.uri);
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }

    /**
     * String representation fit for display in a user interface. A plain path if possible, otherwise the string
     * representation of the URI.
     */
    public String toDisplayString() {
        if (hasPath()) {
            return toPath().toString();
        }
        return uri.toString();
    }

    /**
     * Compact string representation fit for display in a user interface that can handle only a small amount of
     * characters. The file name if possible, otherwise the string representation of the URI.
     */
    public String toShortDisplayString() {
        if (hasPath()) {
            // getFileName can be null for a root path, which would throw here.
            return toPath().getFileName().toString();
        }
        return uri.toString();
    }
}
