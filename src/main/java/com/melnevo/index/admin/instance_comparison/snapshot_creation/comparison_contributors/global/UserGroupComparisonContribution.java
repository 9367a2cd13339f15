/*
 * Holds the user names and group names of one instance. Each set is exposed as a single sorted,
 * newline-joined string, so the comparison sees only two keys: Users and Groups.
 */
package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors.global;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link GlobalComparisonContributionBase} implementation that compares user
 * lists and groups.
 */
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1;

	private final Set<String> users;
	private final Set<String> groups;

	/** Constructor. */
	public UserGroupComparisonContribution(String contributor, List<String> users, List<String> groups) {
		super(contributor);
		// Copying into sets drops duplicate names, so a name listed twice in one instance produces
		// no difference.
		this.users = new HashSet<>(users);
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, String> getValues() {
		HashMap<String, String> userGroupMap = new HashMap<>();
		// Sorting before joining makes the string independent of HashSet iteration order. For
		// example, {bob, alice} becomes alice, a newline, then bob.
		userGroupMap.put("Users", StringUtils.concat(CollectionUtils.sort(users), "\n"));
		userGroupMap.put("Groups", StringUtils.concat(CollectionUtils.sort(groups), "\n"));
		return userGroupMap;
	}
}
