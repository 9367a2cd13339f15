package com.melnevo.ui.admin;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Abstract Class for perspectives which require certain permissions.
 */
public abstract class PerspectiveWithPermissionBase extends
        MelnevoPerspectiveBase {

    /** {@inheritDoc} */
    @Override
    public HttpResult process(HttpQuery query) throws StorageException,
            InternalServiceException, ServiceNotFoundException {
        // The check runs before any HTML is built, so a user without permission gets only a
        // plain-text message and never the perspective page.
        if (!hasPermissions()) {
            return new HttpResult(EMimeType.PLAIN,
                    getPermissionMissingMessage());
        }
        // Only reached when the permission check passed; the base class then renders the full
        // perspective page.
        return super.process(query);
    }


    /** Returns whether the user has the permissions to see the dashboard. */
    protected abstract boolean hasPermissions() throws StorageException;

    /** Returns the message that is shown if the user has no permissions. */
    protected abstract String getPermissionMissingMessage();
}
