package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonValue;

import java.io.Serializable;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the project identifiers. An identifier wraps a string and is
 * serialized as that string.
 */
public abstract class ProjectIdBase implements IProjectId, Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The ID of the maintenance project, which counts as internal ID. */
	private static final String MAINTENANCE_PROJECT_ID = "##maintenance##";

	/** Pattern of a UUID as produced by {@link java.util.UUID#toString()}. */
	private static final Pattern UUID_PATTERN = Pattern
			.compile("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	/** The wrapped project ID. */
	private final String projectId;

	/** Constructor. */
	protected ProjectIdBase(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * Converts the given string to an {@link InternalProjectId} if it has the
	 * format of an internal ID (a UUID or the maintenance project ID), else to a
	 * {@link PublicProjectId}. Returns {@code null} for {@code null}.
	 */
	public static @Nullable IProjectId convert(@Nullable String projectId) {
		if (projectId == null) {
			return null;
		}
		if (projectId.equals(MAINTENANCE_PROJECT_ID) || UUID_PATTERN.matcher(projectId).matches()) {
			return new InternalProjectId(projectId);
		}
		return new PublicProjectId(projectId);
	}

	/** Returns whether the wrapped ID has the format of a UUID. */
	protected boolean isUuidFormat() {
		return UUID_PATTERN.matcher(projectId).matches();
	}

	/** Returns the wrapped ID; this is also the JSON form of the ID. */
	@JsonValue
	@Override
	public String toString() {
		return projectId;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(IProjectId other) {
		return projectId.compareTo(other.toString());
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		return projectId.equals(((ProjectIdBase) obj).projectId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return projectId.hashCode();
	}
}
