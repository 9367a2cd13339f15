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

/**
 * Checks whether a user has the necessary {@link EBasicPermission}s for handling a user or a users properties if that
 * endpoint is annotated with {@link RequiresUserPermission}.
 */
public class UserPermissionChecker extends AnnotatedPermissionCheckerBase<RequiresUserPermission> {

	/** Constructor */
	public UserPermissionChecker() {
		super(RequiresUserPermission.class);
	}

	/**
	 * Performs the permission check based on the annotated method. Checks if the user has the permissions specified in
	 * the {@link RequiresUserPermission#value()}.
	 * 
	 * @throws ForbiddenException
	 *             Permissions for the users (referred to by {@link RequiresUserPermission#entityPathParameter()})
	 *             are missing.
	 * @throws StorageException
	 *             Accessing the {@link UserIndex} lead to an error.
	 */
	@Override
	protected void checkPermission(RequiresUserPermission userPermission) throws StorageException {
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
	 * Checks the permission for a single user. Either {@code @user} or a specific user name.
	 * 
	 * @throws ForbiddenException
	 *             Permissions for the user (referred to by {@link RequiresUserPermission#entityPathParameter()})
	 *             are missing.
	 * @throws StorageException
	 *             Accessing the {@link UserIndex} lead to an error.
	 */
	private void checkUserPermission(String userName, EBasicPermission permission) throws StorageException {
		try {
			// Only VIEW and EDIT on one's own account are exempt, and names are matched
			// case-insensitively. Other permissions on oneself still go through the normal check.
			if (info.getUser().getUsername().equalsIgnoreCase(userName)
					&& EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT).contains(permission)) {
				// users may view or edit their own data as long as VIEW or EDIT was requested.
				return;
			}
			info.getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, userName, permission);
		} catch (UnauthorizedException e) {
			// in order to be consistent with other REST endpoints first check if the user exists before throwing the
			// exception otherwise we return a NotFound instead of UnauthorizedException.
			if (info.getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null).getValue(userName) == null) {
				throw new NotFoundException("User " + userName + " doesn't exist!", e);
			}
			// Throwing a ForbiddenException here keeps the user-facing message rather than the
			// generic one the filter builds.
			throw new ForbiddenException("May only " + permission.readableName.toLowerCase()
					+ " own user or users for which you have " + permission + " permissions!", e);

		}

	}

}
