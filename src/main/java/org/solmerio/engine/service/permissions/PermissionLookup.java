package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is a data structure that is returned from {@link UserPermissions} and can be used to more efficiently determine
 * whether a user has permission for a certain instance
 */
public class PermissionLookup<T> {

	/** A set of permissions that relate to an instance that cannot be referred by id, such as creating a new instance. */
	@JsonProperty("instanceGlobalPermissions")
	private final Set<T> instanceGlobalPermissions;
	/**
	 * Permissions that relate to an instance where the instance can be identified (by id or alias).
	 */
	@JsonProperty("instanceSpecificPermissions")
	private final Map<String, Set<T>> instanceSpecificPermissions;

	/**
	 * Keeps the given collections by reference; later changes by the creator show up in this
	 * lookup.
	 */
	PermissionLookup(Set<T> globalPermissions, Map<String, Set<T>> instanceSpecificPermissions) {
		this.instanceGlobalPermissions = globalPermissions;
		this.instanceSpecificPermissions = instanceSpecificPermissions;
	}

	/**
	 * Always returns a fresh union, so an instance with no entry still gets the global permissions
	 * and callers cannot modify the stored sets through the result.
	 */
	public Set<T> getPermissions(String instanceId) {
		return CollectionUtils.unionSet(instanceGlobalPermissions,
				instanceSpecificPermissions.getOrDefault(instanceId, CollectionUtils.emptySet()));
	}

	public boolean hasPermission(String instanceId, T permission) {
		return getPermissions(instanceId).contains(permission);
	}

	/**
	 * Note: Don't use in client-facing code, just for unit tests.
	 */
	Map<String, Set<T>> getInstanceSpecificPermissions() {
		// Unmodifiable view over the live map, not a snapshot.
		return CollectionUtils.asUnmodifiable(instanceSpecificPermissions);
	}
}
