package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Class for representing a role assignment of a subject (user or group) to a
 * role.
 */
@ExportToJavaScript
public class RoleAssignment {

	/** Type of the subject the role is assigned to. */
	@JsonProperty(SUBJECT_TYPE_PROPERTY)
	public final ESubjectType subjectType;

	/** Id of the subject the role is assigned to. */
	@JsonProperty(SUBJECT_ID_PROPERTY)
	public final String subjectId;

	/** Name of the assigned role. */
	@JsonProperty(ROLE_NAME_PROPERTY)
	public final String roleName;

	/** Constant for my own serialization. */
	private static final String SUBJECT_TYPE_PROPERTY = "subjectType";

	/** Constant for my own serialization. */
	private static final String SUBJECT_ID_PROPERTY = "subjectId";

	/** Constant for my own serialization. */
	private static final String ROLE_NAME_PROPERTY = "roleName";

	/**
	 * Creates the object from given properties. See corresponding fields for
	 * details.
	 */
	@JsonCreator
	public RoleAssignment(@JsonProperty(SUBJECT_TYPE_PROPERTY) ESubjectType subjectType,
			@JsonProperty(SUBJECT_ID_PROPERTY) String subjectId, @JsonProperty(ROLE_NAME_PROPERTY) String roleName) {

		this.subjectType = subjectType;
		this.subjectId = subjectId;
		this.roleName = roleName;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(subjectId, subjectType, roleName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RoleAssignment other = (RoleAssignment) obj;
		return Objects.equals(subjectId, other.subjectId) && Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "[ subjectType=" + subjectType + ", subjectId=" + subjectId + ", roleName=" + roleName + " ]";
	}

}
