/*
 * Reads and updates the global roles assigned to a user or user group. Every request first needs
 * EDIT_GLOBAL_ROLES. GET resolves the subject type parameter and takes the query target as the
 * subject, validates both in checkRequest, and returns the schema's global roles together with the
 * subject's assignments. PUT parses a RoleChange, checks it and applies it through a permission
 * modifier.
 */
package org.solmerio.engine.service.permissions;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.data.GlobalRolesWithAssignments;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Service for loading and updating the assigend global or globally assigned
 * roles for a subject.
 */
@ASolmeRioService(id = "global-roles", scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for loading and updating the assigend global or globally assigned roles "
        + "for a subject.")
@ASolmeRioServiceMethodDocs({
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns global and globally assigned roles with "
			+ "possible roles to assign.", returnValue = "GlobalRolesWithAssignments"),
	@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Updates the role assignments with the given "
			+ "changes provided as an object of Java type GlobalRoleChanges.", returnValue = "A success message.")
})
@ASolmeRioServiceParameterDoc(name = GlobalRolesService.SUBJECT_TYPE_PARAMETER, description = "The ESubjectType "
        + "of of for the subject.")
public class GlobalRolesService extends SolmeRioServiceBase {

	/**
	 * {@link ESubjectType}, e.g. {@link ESubjectType#USER} or
	 * {@link ESubjectType#USER_GROUP}.
	 */
	protected static final String SUBJECT_TYPE_PARAMETER = "subjectType";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked ahead of the method switch, so GET, PUT and even unsupported methods are all
		// subject to this permission first.
		getPermissions().checkGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES);

		switch (query.getMethod()) {
		case GET:
			// requireParameter rejects a missing subjectType before it is parsed; the name is then
			// matched ignoring case, so "user" and "USER" resolve alike.
			query.requireParameter(SUBJECT_TYPE_PARAMETER);
			String subjectTypeName = query.getStringParameter(SUBJECT_TYPE_PARAMETER);
			ESubjectType subjectType = EnumUtils.valueOfIgnoreCase(ESubjectType.class, subjectTypeName);
			String subjectId = query.getTarget();

			// The index and its role schema are opened before checkRequest validates the input; an
			// invalid request still fails there before anything is serialized.
			PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
			RoleSchema roleSchema = permissionIndex.getRoleSchema();
			checkRequest(subjectTypeName, subjectType, subjectId);

			return serializeObjectToHttp(
					new GlobalRolesWithAssignments(roleSchema.getGlobalRoles(),
							permissionIndex.getGlobalRoles(subjectType, subjectId)),
					query);

		case PUT:
			// The body is validated by PermissionUtils.checkRoleChange before the modifier applies
			// it; no subjectType parameter is read on this path.
			RoleChange roleChange = parseObjectFromHttp(query, RoleChange.class);
			PermissionUtils.checkRoleChange(roleChange);

			getPermissions().createPermissionModifier().changeGlobalRoleAssignments(roleChange);
			return createSuccessResult();

		// DELETE and any other method end here.
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/** Check query and assigning permissions. */
	private void checkRequest(String subjectTypeName, ESubjectType subjectType, String subjectId)
			throws BadRequestException, UnauthorizedException, StorageException {
		// A null or empty target means no user or group was named.
		if (StringUtils.isEmpty(subjectId)) {
			throw new BadRequestException("Query target must be the user or group name.");
		}
		// A null subjectType means the parameter matched no ESubjectType constant; the message
		// lists all valid names.
		if (subjectType == null) {
			throw new BadRequestException("Unknown subject type " + subjectTypeName + ". Must be one of "
					+ Arrays.toString(ESubjectType.values()));
		}

		// The caller must also be able to view the subject itself, in the basic permission scope
		// that corresponds to its subject type.
		getPermissions().checkBasicPermission(
				PermissionUtils.getBasicPermissionScopeForSubjectType(subjectType),
				subjectId, EBasicPermission.VIEW);

		// The suppliers open the user or group index only when the validation calls them, so just
		// the index matching the subject type needs to be opened.
		PermissionUtils.validateSubjectTypeAndId(subjectType, subjectId,
				() -> openGlobalIndex(UserIndex.class, null),
				() -> openGlobalIndex(UserGroupIndex.class, null));
	}
}
