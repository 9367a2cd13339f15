/*
 * Serves the global user groups as an element list. process opens the group index into a field and
 * then defers to the inherited processing, so the overridden hooks below depend on that field
 * being set first. Every membership change is first written into the affected user profiles
 * through UserGroupUtils, using a user index opened per call, and only afterwards is the group
 * stored in the group index. The group named Administrators can't be deleted, and the current user
 * can't remove themselves from it.
 */
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ElementListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service that is able to retrieve, update, delete existing or
 * create new user groups.
 */
@ASolmeRioService(id = "user-groups/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows changing user groups.")
public class UserGroupService extends ElementListServiceBase<UserGroup> {

	/** The user group index. */
	private UserGroupIndex groupIndex;

	/** Constructor */
	public UserGroupService() {
		super(UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException,
			StorageException {

		// Reassigned on every request before super.process runs, so each hook reading groupIndex
		// sees this request's index; without it the field would still be null on the first call.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		return super.process(query);
	}

	/** Returns the user index. */
	private UserIndex getUserIndex() throws StorageException {
		// Opened again on each call rather than kept in a field like the group index.
		return openGlobalIndex(UserIndex.class, null);
	}
	
	

	/**
	 * {@inheritDoc} Retrieves the user group specified by the query string.
	 */
	@Override
	protected UserGroup getElement(String groupName, HttpQuery query)
			throws StorageException {

		return groupIndex.getValue(groupName);
	}

	/**
	 * {@inheritDoc} Only visible groups are listed, so no further check is needed.
	 */
	@Override
	protected void checkGetAllPermissions() {
		// Nothing to do here
	};
	
	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		// Uses the same visible-group filter as listElements, so both listings show the same set;
		// that filter is why checkGetAllPermissions can stay empty.
		return CollectionUtils.toArray(
				CollectionUtils.map(
						getPermissions().getVisibleGroups(groupIndex),
						group -> group.getName()), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected UserGroup[] listElements() throws StorageException {
		return CollectionUtils.toArray(getPermissions().getVisibleGroups(groupIndex), UserGroup.class);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(UserGroup deletedGroup,
			HttpQuery query) throws StorageException, InternalServiceException {
		// An exact, case-sensitive name match, so only a group named exactly Administrators is
		// protected.
		if ("Administrators".equals(deletedGroup.getName())) {
			throw new InternalServiceException("The group Administrators can't be deleted.");
		}
		// Members lose the group in their profiles before the group entry is removed, so no
		// profile is left holding the deleted group's name.
		UserGroupUtils.removeAllUsersFromGroup(deletedGroup, getUserIndex(), getServiceInfo().getMessageBroker());		
		
		
	    
		groupIndex.removeValue(deletedGroup.getName());
	}

	/** {@inheritDoc} */
	@Override
	protected void updateElement(UserGroup existingGroup, UserGroup newGroup, HttpQuery query)
			throws StorageException, InternalServiceException {

		String currentUserName = getUser().getUsername();

		// Fires only when the new group is named Administrators, the current user was a member
		// before and is absent now; removing other members is still allowed.
		if ("Administrators".equals(newGroup.getName()) && existingGroup.getUserNames().contains(currentUserName)
				&& !newGroup.getUserNames().contains(currentUserName)) {
			throw new InternalServiceException(
					"Users aren't allowed to remove themselves from the group Administrators.");
		}
		
		// The membership difference is written to user profiles before the group itself is
		// replaced.
		UserGroupUtils.updateGroupMembership(existingGroup, newGroup, getUserIndex(), getServiceInfo().getMessageBroker());

		// we have to remove first to also update the name
		groupIndex.removeValue(existingGroup.getName());
		// put stores under newGroup's name, so on a rename the earlier removal is what drops the
		// entry under the old name; with an unchanged name the two steps simply rewrite it.
		groupIndex.put(newGroup);
	}

	/** {@inheritDoc} */
	@Override
	protected void createElement(UserGroup newElement, HttpQuery query)
			throws StorageException {
		// Each initial member gets the group added to their profile before the group is stored.
		UserGroupUtils.addToGroup(newElement, newElement.getUserNames(), getUserIndex(), getServiceInfo().getMessageBroker());
		groupIndex.put(newElement);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkGetPermissions(UserGroup group) throws UnauthorizedException {
		// Each check here and below tests one basic permission for the group's name in the GROUPS
		// scope.
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS, group.getName(), EBasicPermission.VIEW);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkDeletePermissions(UserGroup group)
			throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS,
				group.getName(), EBasicPermission.DELETE);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkEditPermissions(UserGroup group) throws UnauthorizedException {
		getPermissions().checkBasicPermission(EBasicPermissionScope.GROUPS,
				group.getName(), EBasicPermission.EDIT);
	}

	/** {@inheritDoc} */
	@Override
	protected void checkCreatePermissions() throws UnauthorizedException {
		getPermissions().checkGlobalPermission(
				EGlobalPermission.CREATE_GROUPS);
	}

	/** {@inheritDoc} */
	@Override
	protected void createPermissions(UserGroup group) throws StorageException, UnauthorizedException {
		// Makes the creating user owner of the new group, keyed by its name.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.GROUPS, group.getName());
	}

}
