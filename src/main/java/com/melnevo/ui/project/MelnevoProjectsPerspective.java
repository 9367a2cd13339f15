/*
 * Declares the projects perspective, which extends a permission-checking base and supplies three
 * things: its perspective type, the access check and the text for when that check fails.
 */
package com.melnevo.ui.project;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.admin.PerspectiveWithPermissionBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Melnevo perspective for managing projects.
 */
@ASolmeRioServiceDoc(description = "Displays the projects perspective.")
public class MelnevoProjectsPerspective extends PerspectiveWithPermissionBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.PROJECTS;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasPermissions() {
		// The decision comes entirely from the permissions object held by the inherited info
		// field; no project or user is checked here.
		return info.getPermissions().mayAccessProjectsPerspective();
	}

	/** {@inheritDoc} */
	@Override
	protected String getPermissionMissingMessage() {
		// Keep this wording in step with the check in hasPermissions.
		return "Forbidden: Only accessible by project administrators.";
	}
}
