/*
 * Admin perspective service. Through PerspectiveWithPermissionBase, it answers with a plain-text
 * refusal instead of the page when the permission check below fails.
 */
package com.melnevo.ui.admin;

import com.melnevo.ui.EMelnevoPerspective;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Service for the "Admin" perspective of Melnevo */
@ASolmeRioServiceDoc(description = "Displays the admin perspective.")
public class MelnevoAdminPerspective extends PerspectiveWithPermissionBase {

	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.ADMIN;
	}

    @Override
    protected boolean hasPermissions() {
        // Either permission is enough, so a user allowed only the projects perspective also gets
        // the admin page.
        return info.getPermissions().mayAccessAdminPerspective()
                || info.getPermissions().mayAccessProjectsPerspective();

    }

    @Override
    protected String getPermissionMissingMessage() {
        return "Forbidden: Only accessible for administrators.";
    }

}
