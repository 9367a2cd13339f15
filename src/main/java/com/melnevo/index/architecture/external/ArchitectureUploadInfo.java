package com.melnevo.index.architecture.external;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Represents information about an architecture upload. There is a 1:n
 * relationship between an upload and the contained architectures.
 */
@ExportToJavaScript
public class ArchitectureUploadInfo implements Serializable {

    private static final long serialVersionUID = -4894162605958922168L;

    /** Username of the committer */
    private static final String USERNAME_PROPERTY = "username";

    /** Commit comment */
    private static final String MESSAGE_PROPERTY = "message";

    /** The uniform paths of the located architectures */
    private static final String UNIFORM_PATHS_PROPERTY = "uniformPaths";

    /** The uniform paths of deleted architectures */
    private static final String DELETED_ARCHITECTURES_PROPERTY = "deletedArchitectures";

    /** The uploaded architectures. */
    private static final String ARCHITECTURES_PROPERTY = "architectures";

    @JsonProperty(USERNAME_PROPERTY)
    private final String username;

    @JsonProperty(MESSAGE_PROPERTY)
    private final String message;

    @JsonProperty(UNIFORM_PATHS_PROPERTY)
    private final List<String> uniformPaths;

    @JsonProperty(DELETED_ARCHITECTURES_PROPERTY)
    private final List<String> deletedArchitectures;

    @JsonProperty(ARCHITECTURES_PROPERTY)
    private final List<String> architectures;

    @JsonCreator
    public ArchitectureUploadInfo(
            @JsonProperty(USERNAME_PROPERTY) String username,
            @JsonProperty(MESSAGE_PROPERTY) String message,
            @JsonProperty(UNIFORM_PATHS_PROPERTY) List<String> uniformPaths,
            @JsonProperty(ARCHITECTURES_PROPERTY) List<String> architectures,
            @JsonProperty(DELETED_ARCHITECTURES_PROPERTY) List<String> deletedArchitectures) {
        // Rejects null or empty username and message, so the getters never return an empty value
        // for these.
        CCSMAssert.isNotEmpty(username, "Username must not be empty");
        CCSMAssert.isNotEmpty(message, "Message must not be empty");

        this.username = username;
        this.message = message;
        // Paths and architecture contents are matched by index, so the i-th path names the i-th
        // architecture. A null list here throws NullPointerException instead of failing the
        // assertion.
        CCSMAssert.isTrue(uniformPaths.size() == architectures.size(),
                "Expected same number of paths and architectures");
        // The lists are stored as given and not copied, so changes the caller makes later show
        // through the getters.
        this.uniformPaths = uniformPaths;
        this.architectures = architectures;
        // Deleted architectures are not checked; callers iterate this list, so a null value fails
        // there.
        this.deletedArchitectures = deletedArchitectures;
    }

    /** Username of the committer */
    public String getUsername() {
        return username;
    }

    /** The uploaded architectures. */
    public List<String> getArchitectures() {
        return architectures;
    }

    /** The uniform paths of the located architectures */
    public List<String> getUniformPaths() {
        return uniformPaths;
    }

    /** Commit comment */
    public String getMessage() {
        return message;
    }

    /** The uniform paths of deleted architectures */
    public List<String> getDeletedArchitectures() {
        return deletedArchitectures;
    }
}
