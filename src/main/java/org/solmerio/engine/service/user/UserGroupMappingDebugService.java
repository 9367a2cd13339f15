package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Service for testing for inconsistencies in user-group mapping. */
@ASolmeRioService(id = UserGroupMappingDebugService.SERVICE_NAME, scopes = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Fixes inconsistent mapping of users to groups and vice versa."
		+ " This does not change permissions of users or groups. The service only adds missing"
		+ " group-memberships to user profiles and missing users to groups. This service is"
		+ " not guarded against concurrent changes to user profiles or groups!")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Returns inconsistent user-group mappings"
		+ " and fixes them iff parameter resolveInconsistencies is set.", returnValue = "inconsistent mappings")
@ASolmeRioServiceParameterDoc(name = UserGroupMappingDebugService.RESOLVE_INCONSISTENCIES_PARAMETER_NAME, description = "If set to true the inconsistencies are fixed (otherwise, nothing is changed).")
public class UserGroupMappingDebugService extends SolmeRioServiceBase {

	/** The id of this service */
	public static final String SERVICE_NAME = "debug-user-group-mapping";

	/** The name of the parameter which decides whether to fix inconsistencies. */
	static final String RESOLVE_INCONSISTENCIES_PARAMETER_NAME = "resolveInconsistencies";

	/** User index. */
	private UserIndex userIndex;

	/** User group index. */
	private UserGroupIndex groupIndex;

	/** User group index entries. */
	private Map<String, UserGroup> groupIndexEntries;

	/** User index entries. */
	private Map<String, User> userIndexEntries;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		// check user permissions
		getPermissions().checkAccessAdministrativeServices();

		// get index entries
		userIndex = openGlobalIndex(UserIndex.class, null);
		// Both indexes are read once into maps up front; all scans and fixes then work on this
		// snapshot, not on live index state.
		groupIndex = openGlobalIndex(UserGroupIndex.class, null);
		groupIndexEntries = groupIndex.getAllEntries().toMap();
		userIndexEntries = userIndex.getAllEntries().toMap();

		// Group -> Users Mapping
		SetMap<String, String> unknownUsersInGroups = new SetMap<>();
		SetMap<String, String> missingGroupsInUserProfiles = new SetMap<>();
		// Argument order differs from the declaration order above; scanGroups takes the
		// missing-groups map first.
		scanGroups(missingGroupsInUserProfiles, unknownUsersInGroups);

		// User -> Group Mapping
		SetMap<String, String> missingUsersInGroups = new SetMap<>();
		SetMap<String, String> unknownGroupsInUserProfiles = new SetMap<>();
		scanUsers(missingUsersInGroups, unknownGroupsInUserProfiles);

		// resolve inconsistencies, if requested
		String message = fixInconsistenciesIfRequested(query, unknownUsersInGroups, missingGroupsInUserProfiles,
				missingUsersInGroups, unknownGroupsInUserProfiles);

		// write result
		return createTextResult(
				generateResultMessage(unknownUsersInGroups, missingUsersInGroups, unknownGroupsInUserProfiles,
						missingGroupsInUserProfiles)
						+ message);
	}

	/**
	 * Fixes the found inconsistencies via {@link #fixInconsistentUserProfiles} and
	 * {@link #fixInconsistentGroups} if requested by the query. Returns a warning message if
	 * externally synchronized groups were changed, otherwise an empty string.
	 */
	private String fixInconsistenciesIfRequested(HttpQuery query, SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingGroupsInUserProfiles, SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles) throws StorageException {
		if (query.getBooleanParameter(RESOLVE_INCONSISTENCIES_PARAMETER_NAME, false)) {
			// Unknown groups are removed from profiles and missing ones added, so profiles end up
			// matching the group-side view.
			fixInconsistentUserProfiles(unknownGroupsInUserProfiles, missingGroupsInUserProfiles);
			// Groups drop users that do not exist and gain users whose profiles list them.
			Set<String> externallySynchronizedUpdatedGroups = fixInconsistentGroups(unknownUsersInGroups,
					missingUsersInGroups);
			if (!externallySynchronizedUpdatedGroups.isEmpty()) {
				return "\n\nWarning!\n\nFixed inconsistent groups synchronized form third party authentication tools."
						+ " Please synchronize groups and users again via the groups and users page in the UI.\n\nGroups: "
						+ externallySynchronizedUpdatedGroups;
			}
		}
		return "";
	}

	/**
	 * Fixes inconsistencies in user profiles. Therefore, the groups in the first {@link SetMap}
	 * will be removed from and the groups in the second {@link SetMap} will be added to the
	 * profiles of the respective users.
	 */
	private void fixInconsistentUserProfiles(SetMap<String, String> toRemove, SetMap<String, String> toAdd)
			throws StorageException {
		List<User> changedUsers = new ArrayList<>();
		for (String userName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			// Every key came from a scan over userIndexEntries, so the lookup cannot return null
			// within one call.
			User user = userIndexEntries.get(userName);
			Set<String> groupNames = new HashSet<>(user.getGroupIds());
			groupNames.removeAll(toRemove.getCollectionOrEmpty(userName));
			groupNames.addAll(toAdd.getCollectionOrEmpty(userName));
			user.setGroupIds(groupNames);
			changedUsers.add(user);
		}
		// All changed users are written in one call after the loop rather than one at a time.
		userIndex.setUsers(changedUsers, getServiceInfo().getMessageBroker());
	}

	/**
	 * Fixes inconsistencies in user groups (iff they are inconsistent). Therefore, the users of the
	 * first {@link SetMap} will be removed and the users of the second {@link SetMap} will be added
	 * to the user group.
	 * <p>
	 * The return value contains the user groups which were fixed which are externally synchronized.
	 */
	private Set<String> fixInconsistentGroups(SetMap<String, String> toRemove, SetMap<String, String> toAdd)
			throws StorageException {
		PairList<String, UserGroup> updatedGroups = new PairList<>();
		Set<String> externallySynchronizedUpdatedGroups = new HashSet<>();
		for (String groupName : CollectionUtils.unionSet(toRemove.getKeys(), toAdd.getKeys())) {
			// Keys came from scans over groupIndexEntries, so the group is present in the
			// snapshot.
			UserGroup group = groupIndexEntries.get(groupName);
			Set<String> userNames = new HashSet<>(group.getUserNames());

			// Any group not managed by MELNEVO itself is reported, since an outside tool may
			// overwrite the edit on its next sync.
			if (group.getAuthenticationTool() != EAuthenticationTool.MELNEVO) {
				externallySynchronizedUpdatedGroups.add(groupName);
			}

			userNames.removeAll(toRemove.getCollectionOrEmpty(groupName));
			userNames.addAll(toAdd.getCollectionOrEmpty(groupName));
			group.setUserNames(userNames);
			updatedGroups.add(groupName, group);
		}
		groupIndex.setValues(updatedGroups);
		return externallySynchronizedUpdatedGroups;
	}

	/** Generates result message. */
	private static String generateResultMessage(SetMap<String, String> unknownUsersInGroups,
			SetMap<String, String> missingUsersInGroups, SetMap<String, String> unknownGroupsInUserProfiles,
			SetMap<String, String> missingGroupsInUserProfiles) {
		StringBuilder stringBuilder = new StringBuilder();

		// Counts individual user-group pairs, not map keys; one group with three unknown users
		// counts as three issues.
		int numIssues = unknownUsersInGroups.getValueCount() + missingUsersInGroups.getValueCount()
				+ unknownGroupsInUserProfiles.getValueCount() + missingGroupsInUserProfiles.getValueCount();
		stringBuilder.append("Found ").append(numIssues).append(" issues.\nSet the ")
				.append(RESOLVE_INCONSISTENCIES_PARAMETER_NAME)
				.append(" parameter to true to automatically fix these issues.\n\n");

		stringBuilder.append("Groups\n");
		appendCategoryToStringBuilder(unknownUsersInGroups, "Unknown Users", "Unknown users in group ", stringBuilder);
		appendCategoryToStringBuilder(missingUsersInGroups, "Missing Users", "Users missing in group ", stringBuilder);

		stringBuilder.append("User Profiles\n");
		appendCategoryToStringBuilder(unknownGroupsInUserProfiles, "Unknown Groups", "Unknown groups in user profile ",
				stringBuilder);
		appendCategoryToStringBuilder(missingGroupsInUserProfiles, "Missing Groups", "Groups missing in user profile ",
				stringBuilder);

		return stringBuilder.toString();
	}

	/** Appends category selection to {@link StringBuilder}. */
	private static void appendCategoryToStringBuilder(SetMap<String, String> messageCategoryElements, String category,
			String messagePrefix, StringBuilder stringBuilder) {
		stringBuilder.append("\t").append(category).append("\n");
		for (String key : CollectionUtils.sort(messageCategoryElements.getKeys())) {
			List<String> value = CollectionUtils.sort(messageCategoryElements.getCollection(key));
			stringBuilder.append("\t\t").append(messagePrefix).append(key).append(": ").append(StringUtils.concat(value, ", ")).append("\n");
		}
		// Written after the loop, so "none" appears only when the category has no keys at all.
		if (messageCategoryElements.size() == 0) {
			stringBuilder.append("\t\tnone\n");
		}
	}

	/**
	 * Scans {@link UserGroup}s for inconsistencies and adds the found inconsistencies to the
	 * parameter.
	 */
	private void scanGroups(SetMap<String, String> missingGroupsInUserProfiles,
			SetMap<String, String> unknownUsersInGroups) {
		for (Map.Entry<String, UserGroup> group : groupIndexEntries.entrySet()) {
			String groupName = group.getKey();
			for (String username : group.getValue().getUserNames()) {
				// Group member names are looked up verbatim as index keys, with no alias
				// resolution or lowercasing.
				User user = userIndexEntries.get(username);
				if (user == null) {
					unknownUsersInGroups.add(groupName, username);
				} else if (!user.getGroupIds().contains(groupName)) {
					missingGroupsInUserProfiles.add(username, groupName);
				}
			}
		}
	}

	/**
	 * Scans {@link User}s for inconsistencies and adds the found inconsistencies to the parameter.
	 */
	private void scanUsers(SetMap<String, String> missingUsersInGroups,
			SetMap<String, String> unknownGroupsInUserProfiles) {
		for (Map.Entry<String, User> user : userIndexEntries.entrySet()) {
			String userName = user.getKey();
			for (String groupName : user.getValue().getGroupIds()) {
				UserGroup group = groupIndexEntries.get(groupName);
				if (group == null) {
					unknownGroupsInUserProfiles.add(userName, groupName);
				} else if (!group.getUserNames().contains(userName)) {
					missingUsersInGroups.add(groupName, userName);
				}
			}
		}
	}
}
