/*
 * Gives anonymous notification services a way to authenticate a caller from request parameters and
 * to authorize the call. checkPermissions requires a user name and an access key, looks up the
 * user and the stored key in global indexes, and compares them. It then builds ServicePermissions
 * for that user and the current project from the group, project and permission indexes, and checks
 * the commit-hook permission.
 */
package org.solmerio.engine.service.index;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AccessKeyIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.permissions.PermissionIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/** Base class for services that allow other parts of the system to trigger events. */
@ASolmeRioAnonymousService
@ASolmeRioServiceParameterDocs({
		// Both parameters are documented for GET and POST alike, since checkPermissions reads them
		// without regard to the request method.
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET, EHttpMethod.POST },
				name = ExternalNotificationServiceBase.USERNAME_PARAMETER,
				description = "The name of the user used for authentication."),
		@ASolmeRioServiceParameterDoc(
				methods = { EHttpMethod.GET, EHttpMethod.POST },
				name = ExternalNotificationServiceBase.ACCESS_KEY_PARAMETER,
				description = "The access key of the user used for authentication.") })
public abstract class ExternalNotificationServiceBase extends SolmeRioServiceBase {

	/** The user name used for authentication. */
	public static final String USERNAME_PARAMETER = "user";

	/** The access key used for authentication. */
	public static final String ACCESS_KEY_PARAMETER = "access-token";

	/** Fetches and checks the user credentials and checks permissions. */
	protected void checkPermissions(HttpQuery query) throws BadRequestException, StorageException,
			InternalServiceException, UnauthorizedException {
		// Both parameters are required up front, so a request missing either fails before any
		// index is opened.
		query.requireParameter(USERNAME_PARAMETER);
		query.requireParameter(ACCESS_KEY_PARAMETER);

		String username = query.getStringParameter(USERNAME_PARAMETER);
		String accessKey = query.getStringParameter(ACCESS_KEY_PARAMETER);

		// The user and the expected key are both looked up by the same user name.
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		User user = userIndex.getValue(username);

		AccessKeyIndex accessKeyIndex = openGlobalIndex(AccessKeyIndex.class, null);
		String expectedAccessKey = accessKeyIndex.getValue(username);

		// The supplied key is the receiver of equals, so a user with no stored key gets a null
		// expected key, which never matches. An unknown user such as "bob" is rejected even if a
		// key is stored under that name, and both failures raise the same exception.
		if (user == null || !accessKey.equals(expectedAccessKey)) {
			throw new InternalServiceException("Invalid user or mismatch in access key!");
		}

		// The project comes from the service info, not from a request parameter, so callers cannot
		// name a different project.
		String project = getServiceInfo().getProjectName();
		// The permissions belong to the user authenticated above and are built from the three
		// global indexes for groups, projects and permissions.
		ServicePermissions permissions = new ServicePermissions(user, project,
				openGlobalIndex(UserGroupIndex.class, null), openGlobalIndex(ProjectIndex.class, null),
				openGlobalIndex(PermissionIndex.class, null));
		// The commit-hook permission on this project is the only permission checked;
		// checkPermissions returns normally only if this check passes.
		permissions.checkCommitHook(project);
	}
}
