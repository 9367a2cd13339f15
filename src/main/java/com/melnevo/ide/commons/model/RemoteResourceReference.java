/*
 * Immutable value identifying a file or folder in Melnevo by server ID, project, optional branch
 * and uniform path. Instances come from forFile or forFolder, which differ only in the folder
 * flag, or from Jackson through the private annotated constructor. That constructor uses the same
 * property-name constants as the field annotations, so serialized and deserialized names match. It
 * requires non-null server, project and path and a code path; the branch may be null.
 */
package com.melnevo.ide.commons.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Reference to a resource in Melnevo.
 */
public final class RemoteResourceReference {

    /**
     * These shared names keep the field annotations and the creator parameters in step; renaming
     * one changes the JSON form for both.
     */
    protected static final String SERVER_ID_PROPERTY = "serverId";
    protected static final String MELNEVO_PROJECT_PROPERTY = "melnevoProject";
    protected static final String BRANCH_PROPERTY = "branch";
    protected static final String UNIFORM_PATH_PROPERTY = "uniformPath";
    protected static final String IS_FOLDER_PROPERTY = "isFolder";

    /** ID of the server that this resource is on. */
    @JsonProperty(SERVER_ID_PROPERTY)
    private final String serverId;

    /** Melnevo project that this resource is on. */
    @JsonProperty(MELNEVO_PROJECT_PROPERTY)
    private final String melnevoProject;

    /** The branch on which this resource does (or did) exist in Melnevo, or null for the default one. */
    @JsonProperty(BRANCH_PROPERTY)
    private final String branch;
    /** Uniform path of the resource; must be a code path. */
    @JsonProperty(UNIFORM_PATH_PROPERTY)
    private final UniformPath uniformPath;

    /**
     * The folder flag is stored explicitly and takes part in equality, so a file and a folder with
     * the same path are different references.
     */
    @JsonProperty(IS_FOLDER_PROPERTY)
    private final boolean isFolder;

    public static RemoteResourceReference forFile(String serverId, String melnevoProject, String branch,
                                                  UniformPath uniformPath) {
        return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, false);
    }

    public static RemoteResourceReference forFolder(String serverId, String melnevoProject, String branch,
                                                    UniformPath uniformPath) {
        return new RemoteResourceReference(serverId, melnevoProject, branch, uniformPath, true);
    }

    @JsonCreator
    private RemoteResourceReference(@JsonProperty(SERVER_ID_PROPERTY) String serverId,
                                    @JsonProperty(MELNEVO_PROJECT_PROPERTY) String melnevoProject,
                                    @JsonProperty(BRANCH_PROPERTY) String branch,
                                    @JsonProperty(UNIFORM_PATH_PROPERTY) UniformPath uniformPath,
                                    @JsonProperty(IS_FOLDER_PROPERTY) boolean isFolder) {
        // A null server, project or path throws NullPointerException here, before the code-path
        // check runs; a null branch is allowed and surfaces as an empty Optional from getBranch.
        this.serverId = Objects.requireNonNull(serverId);
        this.melnevoProject = Objects.requireNonNull(melnevoProject);
        this.branch = branch;
        this.uniformPath = Objects.requireNonNull(uniformPath);
        this.isFolder = isFolder;
        // The code-path check comes after all fields are assigned, so a non-code path fails with
        // IllegalArgumentException, while NullPointerException is reserved for missing values.
        if (!uniformPath.isCodePath()) {
            throw new IllegalArgumentException("Not a code resource");
        }
    }

    public String getServerId() {
        return serverId;
    }

    public String getMelnevoProject() {
        return melnevoProject;
    }

    public Optional<String> getBranch() {
        return Optional.ofNullable(branch);
    }

    public UniformPath getUniformPath() {
        return uniformPath;
    }

    public boolean isFolder() {
        return isFolder;
    }

    @Override
    public int hashCode() {
        // Hashing and equality cover all five fields, including the nullable branch, through
        // Objects.hash and Objects.equals.
        return Objects.hash(serverId, melnevoProject, branch, uniformPath, isFolder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        RemoteResourceReference that = (RemoteResourceReference) o;
        return Objects.equals(serverId, that.serverId) && Objects.equals(melnevoProject, that.melnevoProject)
                && Objects.equals(branch, that.branch) && Objects.equals(uniformPath, that.uniformPath)
                && isFolder == that.isFolder;
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
