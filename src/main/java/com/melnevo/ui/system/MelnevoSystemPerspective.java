package com.melnevo.ui.system;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.admin.PerspectiveWithPermissionBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Melnevo System perspective. Only accessible by users who may view the
 * system status.
 */
@ASolmeRioServiceDoc(description = "Displays the system perspective.")
public class MelnevoSystemPerspective extends PerspectiveWithPermissionBase {

	/** {@inheritDoc} */
	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		// This perspective is only served when hasPermissions returns true.
		return EMelnevoPerspective.SYSTEM;
	}

	/** {@inheritDoc} */
	@Override
	protected boolean hasPermissions() {
		// Access depends only on the permission to view the system status.
		return info.getPermissions().mayViewSystemStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected String getPermissionMissingMessage() {
		// This message is shown whenever hasPermissions returns false.
		return "Forbidden: Only accessible by project administrators.";
	}

}
