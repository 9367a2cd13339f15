/*
 * Audit perspective service gated by the license rather than by user permissions.
 * PerspectiveWithPermissionBase returns the plain-text message below instead of the page when the
 * license check fails.
 */
package com.melnevo.ui.audit;

import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.admin.PerspectiveWithPermissionBase;

import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Service for the "Audit" perspective of Melnevo. Only available if auditing
 * is licensed.
 */
@ASolmeRioServiceDoc(description = "Displays the audit perspective.")
public class MelnevoAuditPerspective extends PerspectiveWithPermissionBase {

	@Override
	protected EMelnevoPerspective getPerspectiveType() {
		return EMelnevoPerspective.AUDIT;
	}

    @Override
    protected boolean hasPermissions() {
        // The answer depends only on the license, so every user gets the same result whatever
        // their role.
        return LicenseManager.getInstance().isAuditLicensed();
    }

    @Override
    protected String getPermissionMissingMessage() {
        return "Audit perspective not enabled!";
    }

}
