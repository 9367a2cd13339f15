/*
 * Holds the user and group names of an instance and exposes them as two comparison values, keyed
 * "Users" and "Groups". Each value compares the size of its set as a number and builds a sorted
 * per-name detail map only on demand. User names are lower-cased in the constructor, which JSON
 * creation also uses, so case differences in user names never produce diffs, while group names
 * keep their case.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Diff both user and groups names separately.
 */
@IndexValueClass
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String USERS_PROPERTY = "users";
	private static final String GROUPS_PROPERTY = "groups";

	/**
	 * Lower-cased user names of the instance at the time of comparison.
	 */
	@JsonProperty(USERS_PROPERTY)
	private final Set<String> users;

	/**
	 * Group names of the instance at the time of comparison.
	 */
	@JsonProperty(GROUPS_PROPERTY)
	private final Set<String> groups;

	@JsonCreator
	public UserGroupComparisonContribution(@JsonProperty(CONTRIBUTOR_PROPERTY) String contributor,
			@JsonProperty(USERS_PROPERTY) Collection<String> users,
			@JsonProperty(GROUPS_PROPERTY) Collection<String> groups) {
		super(contributor);
		// Lower-casing can merge names that differ only in case: for example, "Alice" and "alice"
		// become one entry, and the count drops from 2 to 1.
		this.users = CollectionUtils.mapToSet(users, String::toLowerCase);
		// Group names are kept as they are, unlike user names.
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues(ComparisonContext context) {
		Map<String, IInstanceComparisonValue> userGroupMap = new HashMap<>();
		// These fixed keys contain no analysis group marker, so the base class key stabilization
		// leaves them unchanged and they match across instances.
		userGroupMap.put("Users", createValue("Users", users, DetailedInstanceComparisonValue::ofUser));
		userGroupMap.put("Groups", createValue("Groups", groups, DetailedInstanceComparisonValue::ofGroup));
		return userGroupMap;
	}

	private static @NonNull NumberInstanceComparisonValue createValue(String key, Set<String> values,
			Function<String, @NonNull DetailedInstanceComparisonValue> detailedInstanceComparisonCreator) {
		// The detail map is built from the set only when the function is called, and its argument
		// is ignored. The merger would throw on duplicate keys, but the keys come from a set.
		// TreeMap orders the names in natural string order.
		return new NumberInstanceComparisonValue(key, values.size(), ignored -> values.stream().collect(
				Collectors.toMap(Function.identity(), detailedInstanceComparisonCreator,
						CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable),
						TreeMap::new)));
	}
}
