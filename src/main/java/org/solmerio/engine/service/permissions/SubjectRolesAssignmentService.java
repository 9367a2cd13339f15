/*
 * Answers a GET query for one subject id with the role assignments stored for that subject. If the
 * id belongs to a user, it also returns the assignments of every group the user is in. process
 * validates the parameter, then picks the required permission: VIEW for the caller's own id, EDIT
 * otherwise. It resolves the id against the user index first and the group index second, and
 * checks the permission on the first resolved subject. Only then does it ask the permission index
 * for the assignments and serialize them. A missing or unknown id ends in a BadRequestException
 * before any permission check.
 */
package org.solmerio.engine.service.permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.shared.ESubjectType;
import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Service for listing the roles of a single group or a single user (with assigned groups). */
@ASolmeRioService(id = SubjectRolesAssignmentService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for listing the roles of a single group or a user (and assigned groups)")
@ASolmeRioServiceMethodDoc(description = "Lists the assigned roles of a user", method = EHttpMethod.GET, returnValue = "List of subjectRoleAssignments if operation was successful")
@ASolmeRioServiceParameterDoc(name = SubjectRolesAssignmentService.SUBJECT_ID_PARAMETER, description = "Id of user or group")
public class SubjectRolesAssignmentService extends SolmeRioServiceBase {
	
	/** Id of the service */
	public static final String SERVICE_NAME = "global-subject-role-assignments";

	/** Name of the subjectId query paramater */
	public static final String SUBJECT_ID_PARAMETER = "subjectid";


	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String subjectId = query.getStringParameter(SUBJECT_ID_PARAMETER);
		if (StringUtils.isEmpty(subjectId)) {
			// StringUtils.isEmpty is true for both null and "", so an absent parameter and an
			// empty value are rejected alike.
			throw new BadRequestException("Query must contain the subjectId.");
		}
		// Chosen from the raw id before it is resolved. A caller asking about their own subject id
		// needs only VIEW. Any other id needs EDIT, including the id of a group the caller belongs
		// to.
		EBasicPermission permissionToCheck = determinePermissionToCheck(subjectId);

		List<ISubject> subjects = determineSubjects(subjectId);
		if (subjects.isEmpty()) {
			throw new BadRequestException("Unknown subject '" + subjectId + "'");
		}
		// Index 0 is either the resolved user itself, because determineSubjectsForUser adds it
		// first, or the single group. Only that subject is checked. The user's groups in the
		// remaining entries are returned without a check of their own.
		checkPermissions(subjects.get(0), permissionToCheck);
		List<SubjectRoleAssignments> result = determineSubjectRoleAssignments(subjects);
		return serializeObjectToHttp(result, query);
	}

	/** Checks whether the current user has the given permission for the requested subject. */
	void checkPermissions(ISubject subject, EBasicPermission permissionToCheck) throws UnauthorizedException {
		// The check is keyed by scope plus subject id: USER maps to the USERS scope and GROUP to
		// the GROUPS scope. A user and a group are therefore checked in separate namespaces even
		// if their ids were equal.
		if (subject.getSubjectType() == ESubjectType.USER) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, subject.getSubjectId(),
					permissionToCheck);
		} else if (subject.getSubjectType() == ESubjectType.GROUP) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, subject.getSubjectId(),
					permissionToCheck);
		} else {
			// Any other subject type fails an assertion instead of passing unchecked.
			CCSMAssert.fail("Unsupported subject type: " + subject.getSubjectType().readableName);
		}
	}

	/** Determines the permission to check for the current user */
	private EBasicPermission determinePermissionToCheck(String subjectId) {
		if (getUser().getSubjectId().equals(subjectId)) {
			return EBasicPermission.VIEW;
		}
		return EBasicPermission.EDIT;
	}

	/** Determines all subjects for a user (with all assigned groups) */
	private List<ISubject> determineSubjectsForUser(User user) throws StorageException {
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		List<ISubject> subjects = new ArrayList<>();
		// The user must come first, because process checks permissions on element 0 only.
		subjects.add(user);
		subjects.addAll(groupIndex.getGroupsForUser(user));
		return subjects;
	}

	/** Determines the subjects for a given subject id (empty if the id is unknown) */
	List<ISubject> determineSubjects(String subjectId) throws StorageException {
		CCSMAssert.isNotEmpty(subjectId, "Parameter 'subjectId' must not be empty");
		UserIndex userIndex = openGlobalIndex(UserIndex.class, null);
		// Users are looked up before groups, so an id present in both indexes resolves as a user.
		User user = userIndex.getValue(subjectId);
		if (user != null) {
			return determineSubjectsForUser(user);
		} else {
			UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class, null);
			UserGroup group = groupIndex.getValue(subjectId);
			if (group == null) {
				// An empty list is the signal for an unknown id, which process turns into a
				// BadRequestException.
				return Collections.emptyList();
			}
			// Arrays.asList gives a fixed-size list holding just the group.
			return Arrays.asList(group);
		}
	}

	/** Determines the subject-role-assignments */
	List<SubjectRoleAssignments> determineSubjectRoleAssignments(List<ISubject> subjects) throws StorageException {
		// process only calls this with a non-empty list, so the assertion guards other callers in
		// the package.
		CCSMAssert.isNotEmpty(subjects, "Parameter 'subject' must not be empty");
		PermissionIndex permissionIndex = openGlobalIndex(PermissionIndex.class, null);
		return permissionIndex.getSubjectRoleAssignments(subjects);
	}
}
