package org.solmerio.engine.service.user;

import java.io.Serializable;

import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * An entry in a permission list.
 */
public class PermissionListEntry implements Serializable {

	/** Version of the serialized object */
	private static final long serialVersionUID = 1L;

	/** The project name. May be null if the permission is not project specific. */
	public final String project;

	/** The permission this entry represents. */
	public final EPermission permission;

	/**
	 * Private constructor to keep instantiation in sync with internal
	 * invariants.
	 */
	private PermissionListEntry(String project, EPermission permission) {
		CCSMAssert
				.isTrue(permission.isProjectSpecific() == (project != null),
						"Must provide a project exactly for project specific permissions!");

		this.project = project;
		this.permission = permission;
	}

	/** Creates a {@link PermissionListEntry} for a project specific permission */
	public static PermissionListEntry newProjectPermission(String project,
			EPermission permission) {
		return new PermissionListEntry(project, permission);
	}

	/** Creates a {@link PermissionListEntry} for a non-project specific permission */
	public static PermissionListEntry newGlobalPermission(
			EPermission permission) {
		return new PermissionListEntry(null, permission);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		int projectHashCode = 0;
		if (project != null) {
			projectHashCode = project.hashCode();
		}
		return projectHashCode * 31 + permission.ordinal();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PermissionListEntry)) {
			return false;
		}

		PermissionListEntry other = ((PermissionListEntry) obj);

		return other.permission == permission
				&& ((project == null && other.project == null) || project
						.equals(other.project));
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		if (project != null) {
			return permission.toString() + " (" + project + ")";
		}
		return permission.toString();
	}
}
