package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A RoleAssignment with an additional field telling whether it applies
 * globally. This allows showing whether a role was granted on the object or
 * globally. Unlike {@link RoleAssignment}, this class has no JSON creator.
 */
@ExportToJavaScript
public class RoleAssignmentWithGlobalInfo extends RoleAssignment {

	/** Whether the assignment applies globally. */
	@JsonProperty("isGlobal")
	public final boolean isGlobal;

	/**
	 * Creates the object. Details on parameters are already provided by the
	 * corresponding fields.
	 */
	public RoleAssignmentWithGlobalInfo(ESubjectType subjectType, String subjectName, String roleName,
			boolean isGlobal) {
		super(subjectType, subjectName, roleName);
		this.isGlobal = isGlobal;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(subjectId, subjectType, roleName, isGlobal);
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
		RoleAssignmentWithGlobalInfo other = (RoleAssignmentWithGlobalInfo) obj;
		return Objects.equals(subjectId, other.subjectId) && Objects.equals(subjectType, other.subjectType)
				&& Objects.equals(roleName, other.roleName) && Objects.equals(isGlobal, other.isGlobal);
	}

}
