package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The root information of a project.
 */
@IndexValueClass
public class ProjectInfo implements Serializable, Comparable<ProjectInfo> {
	/**
	 * These names serve both as the JSON field names and as the creator's parameter names.
	 * Changing a value changes the stored name, so data written under the old name no longer maps
	 * to the field.
	 */
	private static final String INTERNAL_ID_PROPERTY = "internalId";
	private static final String EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY = "externalStorageProjectMappingId";
	private static final String NAME_PROPERTY = "name";
	private static final String PUBLIC_IDS_PROPERTY = "publicIds";
	private static final String PARENT_PROJECT_ID_PROPERTY = "parentProjectId";
	private static final String DESCRIPTION_PROPERTY = "description";
	private static final String CREATION_TIMESTAMP_PROPERTY = "creationTimestamp";

	/** Maintenance project internal name. */
	public static final String MAINTENANCE_PROJECT_INTERNAL_NAME = "##maintenance##";

	private static final long serialVersionUID = 1L;

	/**
	 * The project's internal Id used to associate the project with the data
	 * stored in the commit-storage.
	 */
	@JsonProperty(INTERNAL_ID_PROPERTY)
	private final @Nullable InternalProjectId internalId;

	/**
	 * The project's external storage project id, see
	 * {@link ExternalStorageProjectMappingId}.
	 */
	@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY)
	private final @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId;

	/**
	 * The list of public IDs of a project, potentially with multiple entries.
	 * The primary public ID is always the first entry of the list.
	 */
	@JsonProperty(PUBLIC_IDS_PROPERTY)
	private List<PublicProjectId> publicIds;

	/**
	 * The project's parent project's internalId, may be <code>null</code>.
	 */
	@JsonProperty(PARENT_PROJECT_ID_PROPERTY)
	private @Nullable InternalProjectId parentProjectId;

	/** The project name. */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** The project description (optional). */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private @Nullable String description;

	/** The project alias, a second name the project can be addressed by (optional). */
	@JsonProperty("alias")
	private @Nullable String alias;

	/** Timestamp when the project was created. */
	@JsonProperty(CREATION_TIMESTAMP_PROPERTY)
	private long creationTimestamp;

	/** Flag to signal that the project is currently being deleted */
	@JsonProperty("deleting")
	private boolean deleting = false;

	/** Flag to signal that the project is currently being reanalyzed */
	@JsonProperty("reanalyzing")
	private boolean reanalyzing = false;

	/** Flag to signal that the project is currently copying data. */
	@JsonProperty("copyingData")
	private boolean copyingData = false;

	/**
	 * Creates a new project, generating internal IDs for the project and
	 * external storage project ID.
	 * 
	 * @param name
	 *            The project name
	 * @param publicIds
	 *            The list of public IDs of this project, where the primary ID
	 *            is always the first entry of the list. There must be at least
	 *            one public ID.
	 * @param parentProjectId
	 *            The project's parent project's internal id, may be
	 *            <code>null</code>.
	 * @param description
	 *            The project description, may be <code>null</code>.
	 * @param creationTimestamp
	 *            Project creation timestamp.
	 */
	public ProjectInfo(String name, List<PublicProjectId> publicIds, InternalProjectId parentProjectId,
			String description, long creationTimestamp) {
		// This always creates fresh internal and external storage IDs. Two calls with the same
		// arguments therefore give projects that are not equal, since equals compares internalId.
		this(InternalProjectId.create(), ExternalStorageProjectMappingId.create(), name, publicIds, parentProjectId,
				description, creationTimestamp);
	}

	/**
	 * Creates a new project whose primary (and only) public ID is the given project ID, generating
	 * internal IDs for the project and external storage project ID.
	 */
	public ProjectInfo(String projectId, String name, @Nullable String alias, @Nullable String description,
			long creationTimestamp) {
		this(name, new ArrayList<>(List.of(PublicProjectId.of(projectId))), null, description, creationTimestamp);
		this.alias = alias;
	}

	/**
	 * Creates a new project with the given internal and external storage IDs.
	 *
	 * @param internalId
	 *            The internal ID, or <code>null</code> (which automatically
	 *            generates a new ID).
	 * @param externalStorageProjectMappingId
	 *            The external storage project mapping ID, or <code>null</code>
	 *            (which automatically generates a new ID).
	 * @param name
	 *            The project name.
	 * @param publicIds
	 *            The list of public IDs of this project, where the primary ID
	 *            is always the first entry of the list. There must be at least
	 *            one public ID. May never be empty.
	 * @param parentProjectId
	 *            The project's parent project's internal id, may be
	 *            <code>null</code>.
	 * @param description
	 *            The project description, may be <code>null</code>.
	 * @param creationTimestamp
	 *            Project creation timestamp.
	 */
	@JsonCreator
	public ProjectInfo(@JsonProperty(INTERNAL_ID_PROPERTY) @Nullable InternalProjectId internalId,
			@JsonProperty(EXTERNAL_STORAGE_PROJECT_MAPPING_ID_PROPERTY) @Nullable ExternalStorageProjectMappingId externalStorageProjectMappingId,
			@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(PUBLIC_IDS_PROPERTY) List<PublicProjectId> publicIds,
			@JsonProperty(PARENT_PROJECT_ID_PROPERTY) @Nullable InternalProjectId parentProjectId,
			@JsonProperty(DESCRIPTION_PROPERTY) @Nullable String description,
			@JsonProperty(CREATION_TIMESTAMP_PROPERTY) long creationTimestamp) {
		// A missing ID, for example in JSON written without one, is replaced by a newly created
		// one. Instances built here never have a null internal or storage mapping ID.
		// Deserializing the same ID-less JSON twice yields different IDs.
		if (internalId != null) {
			this.internalId = internalId;
		} else {
			this.internalId = InternalProjectId.create();
		}
		if (externalStorageProjectMappingId != null) {
			this.externalStorageProjectMappingId = externalStorageProjectMappingId;
		} else {
			this.externalStorageProjectMappingId = ExternalStorageProjectMappingId.create();
		}

		// This runs while deleting is still false. A null or empty list therefore always fails
		// here with IllegalStateException. Only a project already marked as deleting can later be
		// given an empty list.
		setPublicIds(publicIds);

		this.name = name;
		this.parentProjectId = parentProjectId;
		this.description = description;
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * The project's internal Id (i.e. not the public project name) used to
	 * associate the project with the data stored in the commit-storage.
	 */
	public @Nullable InternalProjectId getInternalId() {
		return internalId;
	}

	/**
	 * Returns the project's external storage project mapping id.
	 * 
	 * @see #externalStorageProjectMappingId
	 */
	public @Nullable ExternalStorageProjectMappingId getExternalStorageProjectMappingId() {
		return externalStorageProjectMappingId;
	}

	/**
	 * Returns the primary public project ID, i.e. the first entry of the public
	 * IDs.
	 */
	public PublicProjectId getPrimaryPublicId() {
		// Fails on an empty or null list, which setPublicIds only allows while the project is
		// deleting. compareTo calls this for both projects.
		return publicIds.get(0);
	}

	/** Returns the project ID, i.e. the string of the primary public ID. */
	public String getId() {
		return getPrimaryPublicId().toString();
	}

	/** Returns the project alias (may be <code>null</code>). */
	public @Nullable String getAlias() {
		return alias;
	}

	/** Returns the project alias if it is set (not empty), otherwise the project ID. */
	public String getProjectAliasOrId() {
		if (alias == null || alias.isEmpty()) {
			return getId();
		}
		return alias;
	}

	/** Sets the project alias (may be <code>null</code>). */
	public void setAlias(@Nullable String alias) {
		this.alias = alias;
	}

	/**
	 * Returns the full list of public IDs of this project. The primary project ID
	 * is always the first ({@link #getPrimaryPublicId()}).
	 */
	public UnmodifiableList<PublicProjectId> getPublicIds() {
		return CollectionUtils.asUnmodifiable(publicIds);
	}

	/**
	 * Sets the list of public IDs of this project. The primary ID must be the
	 * first entry. The list must have at least one entry unless the project is
	 * being deleted.
	 */
	public void setPublicIds(List<PublicProjectId> publicIds) {
		Preconditions.checkState(!CollectionUtils.isNullOrEmpty(publicIds) || isDeleting(),
				"At least one public ID needs to be provided.");
		// The list is kept as given, not copied. Later changes the caller makes to it change this
		// project's IDs.
		this.publicIds = publicIds;
	}

	/**
	 * The project's parent project's internal id, if any.
	 */
	public Optional<InternalProjectId> getParentProjectId() {
		return Optional.ofNullable(parentProjectId);
	}

	/** The project name. */
	public String getName() {
		return name;
	}

	/** Sets the project name. */
	public void setName(String name) {
		this.name = name;
	}

	/** The project description (optional). */
	public @Nullable String getDescription() {
		return description;
	}

	/** Sets the project description. */
	public void setDescription(@Nullable String description) {
		this.description = description;
	}

	/** Returns the creation timestamp for the project. */
	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	/** Sets the creation timestamp for the project. */
	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	/**
	 * Returns whether the project is currently being deleted.
	 */
	public boolean isDeleting() {
		return deleting;
	}

	/**
	 * Returns whether the project is currently being reanalyzed.
	 */
	public boolean isReanalyzing() {
		return reanalyzing;
	}

	/**
	 * Returns whether the project is currently being deleted or being reanalyzed.
	 */
	public boolean isDeletingOrReanalyzing() {
		return isDeleting() || isReanalyzing();
	}

	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public void setReanalyzing(boolean reanalyzing) {
		this.reanalyzing = reanalyzing;
	}

	public void setCopyingData(boolean copyingData) {
		this.copyingData = copyingData;
	}

	public boolean isCopyingData() {
		return copyingData;
	}

	@Override
	public String toString() {
		return "ProjectInfo: internalId='" + internalId + '\'' + ", publicIds='" + publicIds + '\''
				+ ", parentProjectId='" + parentProjectId + '\'' + ", name='" + name + '\'' + ", deleting: " + deleting
				+ ", reanalyzing: " + reanalyzing;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		ProjectInfo that = (ProjectInfo) other;
		// Only the internal ID, the public IDs and the name count, and the order of the public IDs
		// matters. Description, parent, timestamp, storage mapping ID and the status flags are
		// ignored. hashCode uses the same three fields.
		return Objects.equals(internalId, that.internalId) && Objects.equals(publicIds, that.publicIds)
				&& Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(internalId, publicIds, name);
	}

	@Override
	public int compareTo(ProjectInfo other) {
		if (other == null) {
			return -1;
		}

		// Maintenance projects are always considered to be "smaller"/"earlier than" other projects.
		if (getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)
				&& !other.getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)) {
			return -1;
		}
		// When both projects are maintenance projects, neither check applies, and ordering falls
		// back to name and then primary ID like for any other pair.
		if (other.getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)
				&& !getPrimaryPublicId().toString().equals(MAINTENANCE_PROJECT_INTERNAL_NAME)) {
			return 1;
		}

		// Sort by name and then by primary public ID.
		return Comparator.comparing(ProjectInfo::getName, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(ProjectInfo::getPrimaryPublicId, Comparator.nullsLast(Comparator.naturalOrder()))
				.compare(this, other);
	}
}
