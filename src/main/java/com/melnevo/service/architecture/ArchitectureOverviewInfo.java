package com.melnevo.service.architecture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Information about a change of an architecture at a given commit. Note that an architecture "change" may also mean
 * that there are only changes in the results.
 */
@ExportToJavaScript
public class ArchitectureOverviewInfo {

	private static final String UNIFORM_PATH_PROPERTY = "uniformPath";
	private static final String CHANGE_TYPE_PROPERTY = "changeType";
	private static final String IS_REPOSITORY_ARCHITECTURE_PROPERTY = "isRepositoryArchitecture";
	private static final String ORPHANS_PROPERTY = "orphans";
	private static final String VIOLATIONS_PROPERTY = "violations";
	private static final String FINDING_CREATION_PROPERTY = "findingCreation";

	/**
	 * URI to the architecture. This is unique by definition, because the scope is unique.
	 */
	@JsonProperty(UNIFORM_PATH_PROPERTY)
	private final String uniformPath;

	/**
	 * The change type.
	 */
	@JsonProperty(CHANGE_TYPE_PROPERTY)
	private final EArchitecturePendingChangeType changeType;

	/**
	 * Indicates whether this architecture is stored in the repository (<code>true</code>) or is only available in the
	 * staging area (at which the change type is either {@link EArchitecturePendingChangeType#ADD} or
	 * {@link EArchitecturePendingChangeType#DELETE}.
	 */
	@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY)
	private final boolean isRepositoryArchitecture;

	/**
	 * The number of orphans.
	 */
	@JsonProperty(ORPHANS_PROPERTY)
	private final int orphans;

	/**
	 * The number of architectural violations.
	 */
	@JsonProperty(VIOLATIONS_PROPERTY)
	private final int violations;

	/**
	 * The abstraction level at which the architecture creates finding on.
	 */
	@JsonProperty(FINDING_CREATION_PROPERTY)
	private final String findingCreation;

	/** Creates the overview */
	public ArchitectureOverviewInfo(String uniformPath, EArchitecturePendingChangeType changeType,
									boolean isRepositoryArchitecture, int violations, int orphans,
									EFindingCreationType findingCreation) {
		this(uniformPath, changeType, isRepositoryArchitecture, violations, orphans, findingCreation.getReadableName());
	}

	/** Creates the overview */
	@JsonCreator
	public ArchitectureOverviewInfo(
			@JsonProperty(UNIFORM_PATH_PROPERTY) String uniformPath,
			@JsonProperty(CHANGE_TYPE_PROPERTY) EArchitecturePendingChangeType changeType,
			@JsonProperty(IS_REPOSITORY_ARCHITECTURE_PROPERTY) boolean isRepositoryArchitecture,
			@JsonProperty(VIOLATIONS_PROPERTY) int violations,
			@JsonProperty(ORPHANS_PROPERTY) int orphans,
			@JsonProperty(FINDING_CREATION_PROPERTY) String findingCreation) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
		this.violations = violations;
		this.orphans = orphans;
		this.findingCreation = findingCreation;
	}

	/**
	 * Returns the unique uniformPath of the changed architecture.
	 */
	public String getUniformPath() {
		return uniformPath;
	}


	/**
	 * Returns the type of change.
	 */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return uniformPath + ": " + changeType.name();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ArchitectureOverviewInfo) {
			ArchitectureOverviewInfo otherChangeInfo = (ArchitectureOverviewInfo) other;

			return uniformPath.equals(otherChangeInfo.uniformPath)
					&& changeType.equals(otherChangeInfo.changeType);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		return uniformPath.hashCode() + changeType.hashCode();
	}

	/** The type of change. */
	public enum EArchitecturePendingChangeType {
		/**
		 * The change adds a new file (but no previous file at that uniformPath exists).
		 */
		ADD,
		/**
		 * The change modifies an existing file. This is similar to <code>ADD</code>, but there is a previous file,
		 * which is overwritten by this change.
		 */
		MODIFY,
		/**
		 * The change removes an existing file.
		 */
		DELETE,
		/**
		 * No change has occurred.
		 */
		NONE
	}
}
