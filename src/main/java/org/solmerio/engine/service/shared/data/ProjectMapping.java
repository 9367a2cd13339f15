package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import org.solmerio.engine.index.shared.PublicProjectId;

/**
 * Melnevo internal data structure to store a single project mapping rule for an upload.
 */
public class ProjectMapping {

    /** The path related to {@link #projectId} */
    @JsonProperty(value = "fullFilePath")
    public final String fullFilePath;

    /** This will be wire format {@link PublicProjectId} */
    @JsonProperty(value = "projectId")
    public final String projectId;

    /**
     * Stored as given; no constraint on from and to is checked here.
     */
    @JsonProperty(value = "from")
    public final String from;

    @JsonProperty(value = "to")
    public final String to;

    /** Default constructor. */
    public ProjectMapping() {
        // Jackson uses this no-arg constructor and then sets the final fields from JSON.
        // Properties missing in the JSON keep these defaults.
        this("",".","","");
    }

    /**
     * Stores the string form of the id, which the projectId field documents as the wire format.
     */
    public ProjectMapping(String fullFilePath, PublicProjectId projectId, String from, String to) {
        this(fullFilePath, projectId.toString(), from, to);
    }

    public ProjectMapping(String fullFilePath, String projectId, String from, String to) {
        this.fullFilePath = fullFilePath;
        this.projectId = projectId;
        this.from = from;
        this.to = to;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }
}
