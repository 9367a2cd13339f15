/*
 * Grants the reports perspective only to users who can see at least one project. It supplies
 * PerspectiveWithPermissionBase with the perspective type, the permission test and the text
 * returned when that test fails.
 */
package com.melnevo.ui.reports;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.admin.PerspectiveWithPermissionBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Reports perspective. */
@ASolmeRioServiceDoc(description = "Displays the reports perspective.")
public class ReportsPerspective extends PerspectiveWithPermissionBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.REPORTS;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasPermissions() throws StorageException {
		// Permission holds exactly when the visible-projects lookup returns a non-empty
		// collection, so a user with no visible projects gets the message below.
		return !info.getPermissions().getVisibleProjects(false, false, true).isEmpty();
	}

	/** {@inheritDoc} */
	@Override
	protected String getPermissionMissingMessage() {
		return "User is not allowed to access any projects.";
	}

}
