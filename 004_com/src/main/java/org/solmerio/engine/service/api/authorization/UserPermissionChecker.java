/*
 * Checks user-related endpoints for each user named by the annotation's path parameter and each
 * listed permission. The current user always gets VIEW and EDIT on their own account; all other
 * cases go to the USERS scope of the permission store. A denial becomes a 404 if the named user is
 * absent from the user index, else a 403.
 */
package org.solmerio.engine.service.api.authorization;

import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.NotFoundException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.user.UserIndex;

/** Verifies user permissions */
public class UserPermissionChecker extends
		AnnotatedPermissionCheckerBase<ARequiresUserPermission> {

	/** Constructor */
	public UserPermissionChecker() {
		super(ARequiresUserPermission.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkPermission(ARequiresUserPermission userPermission)
			throws StorageException {

		String userPathParameterName = userPermission.entityPathParameter();
		List<String> userNames = getPathParameters(userPathParameterName);
		EBasicPermission[] permissions = userPermission.value();

		for (String userName : userNames) {
			for (EBasicPermission permission : permissions) {
				checkUserPermission(userName, permission);
			}
		}
	}

	/**
	 * Check permissions for user-related endpoints. Everybody is allowed to
	 * view and edit their own profiles without the need of the required
	 * permissions.
	 */
	private void checkUserPermission(String userName,
			EBasicPermission permission) throws StorageException {
		try {
			// The name comparison ignores case, so user "alice" requesting "Alice" counts as their
			// own account; any permission other than VIEW and EDIT still needs the full check.
			if (info.getUser().getUsername().equalsIgnoreCase(userName)
					&& EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)
							.contains(permission)) {
				return;
			}

			info.getPermissions().checkBasicPermission(
					EBasicPermissionScope.USERS, userName, permission);

		} catch (UnauthorizedException e) {
			// The user index is opened only after a denial, so existence is checked just for
			// failing requests, and an unknown name reports 404 instead of 403.
			UserIndex userIndex = info.getGlobalStorageSystem()
					.openGlobalIndex(UserIndex.class, null);

			if (userIndex.getValue(userName) == null) {
				throw new NotFoundException("User " + userName
						+ " doesn't exist!", e);
			}

			throw new ForbiddenException("May only "
					+ permission.readableName.toLowerCase()
					+ " own user or users for which you have "
					+ permission + " permissions!", e);
		}
	}
}
