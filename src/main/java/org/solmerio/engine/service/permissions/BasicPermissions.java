package org.solmerio.engine.service.permissions;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Representation of domain specific basic permissions on different instances. */
/* package */class BasicPermissions {

    /**
     * Permissions that hold for every instance of a scope, kept apart from the per-instance
     * entries below.
     */
    private final Map<EBasicPermissionScope, Set<EBasicPermission>> globalBasicPermissionsByScope = new HashMap<>();
    /**
     * Per-instance permissions, keyed first by scope and then by instance id; sets are created
     * lazily and only ever grow.
     */
    private final Map<EBasicPermissionScope, Map<String, Set<EBasicPermission>>> basicPermissionsByScopeAndInstance = new HashMap<>();

    /**
     * Adds the global <code>role</code> for the user by inserting it into empty
     * permission sets.
     */
    /* package */ void addGlobalBasicPermission(EBasicPermissionScope permissionScope, EBasicRole role) {
        addGlobalBasicPermissions(permissionScope, role.getPermissions());
    }

    /**
     * Adds the global <code>permissions</code> for the user by inserting it
     * into empty permission sets.
     */
    /* package */ void addGlobalBasicPermissions(EBasicPermissionScope permissionScope,
            Set<EBasicPermission> permissions) {
        // Repeated calls merge into one set, so adding the same role twice has no further effect.
        globalBasicPermissionsByScope.computeIfAbsent(permissionScope, key -> new HashSet<>()).addAll(permissions);
    }

    /**
     * Adds all the <code>permissions</code> associated with the role for the
     * user to the resource specific permissions of the user for a single
     * resource.
     */
    /* package */ void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId, EBasicRole role) {
        // The nested map and set are created on first use, so callers need not prepare them.
        PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
        .addAll(role.getPermissions());
    }

    /**
     * Adds a single permission to the resource specific permissions of the user
     * for a single resource.
     */
    /* package */ void addBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
            EBasicPermission permission) {
        PermissionUtils.getNestedSetSafe(basicPermissionsByScopeAndInstance, permissionScope, instanceId)
        .add(permission);
    }

    /* package */ boolean hasAnyBasicPermission(EBasicPermissionScope permissionScope, EBasicPermission permission) {
        // True if the permission is held globally or on at least one instance of the scope, no
        // matter which one.
        return getGlobalBasicPermissions(permissionScope).contains(permission)
                || basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap())
                .values().stream().anyMatch(permissions -> permissions.contains(permission));
    }

    /** Returns true if the current user can edit users other then himself. */
    /* package */boolean currentUserCanEditUsersOtherThanHimself() {
        if (getGlobalBasicPermissions(EBasicPermissionScope.USERS).contains(EBasicPermission.EDIT)) {
            // Can edit all users
            return true;
        }
        // Can edit a few users
        Map<String, Set<EBasicPermission>> permissionsOnUsers = basicPermissionsByScopeAndInstance
                .getOrDefault(EBasicPermissionScope.USERS, CollectionUtils.emptyMap());
        // Iterates over a copy of the key set, so the map is not traversed directly while the
        // stream runs.
        Set<String> users = new HashSet<>(permissionsOnUsers.keySet());
        // Every key maps to a set created on insertion, so get never returns null here.
        return users.stream().anyMatch(it -> permissionsOnUsers.get(it).contains(EBasicPermission.EDIT));
    }

    private static String getPermissionMissingMessage(EBasicPermissionScope permissionScope,
            EBasicPermission basicPermission) {
        return "The current user doesn't have the permission '" + basicPermission.readableName + "' on "
                + permissionScope.readableName;
    }

    /**
     * Check if the current user has the <code>basicPermission</code> for a given
     * instance.
     */
    public void checkBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
            EBasicPermission basicPermission) throws UnauthorizedException {
        // Global permissions count as well, so a global EDIT passes for any instance id, including
        // ones never seen.
        if (!hasBasicPermission(permissionScope, instanceId, basicPermission)) {
            throw new UnauthorizedException(
                    getPermissionMissingMessage(permissionScope, basicPermission) + ": "
                            + instanceId);
        }
    }

    /**
     * Checks if the current user has the <code>basicPermission</code> on all
     * instances with ids <code>instanceIds</code> in <code>permissionScope</code>
     * .
     */
    /* package */ void checkBasicPermissionForAll(EBasicPermissionScope permissionScope, Collection<String> instanceIds,
            EBasicPermission basicPermission) throws UnauthorizedException {
        PermissionLookup<EBasicPermission> permissionLookup = getBasicPermissionLookup(permissionScope);

        // All failing ids are gathered so one exception names every one of them rather than only
        // the first.
        Set<String> unpermittedInstanceIds = new HashSet<>();

        for (String group : instanceIds) {
            if (!permissionLookup.hasPermission(group, basicPermission)) {
                unpermittedInstanceIds.add(group);
            }
        }

        // An empty instanceIds collection always passes.
        if (!unpermittedInstanceIds.isEmpty()) {
            throw new UnauthorizedException(
                    getPermissionMissingMessage(permissionScope, basicPermission) + "s: "
                            + unpermittedInstanceIds);
        }
    }

    /** Get all global basic permissions of the current user. */
    /* package */ Set<EBasicPermission> getGlobalBasicPermissions(EBasicPermissionScope permissionScope) {
        // Never returns null; a scope with no global grants yields an empty set.
        return Optional.ofNullable(globalBasicPermissionsByScope.get(permissionScope))
                .orElse(CollectionUtils.emptySet());
    }

    /**
     * Returns a {@link PermissionLookup} which unions the global
     * {@link EBasicPermission}s from all global roles with the instance specific
     * permissions from the given <code>permissionScope</code>.
     */
    /* package */ PermissionLookup<EBasicPermission> getBasicPermissionLookup(EBasicPermissionScope permissionScope) {
        return new PermissionLookup<>(getGlobalBasicPermissions(permissionScope),
                basicPermissionsByScopeAndInstance.getOrDefault(permissionScope, CollectionUtils.emptyMap()));
    }

    /**
     * Checks the union of global and instance permissions for the one instance.
     */
    boolean hasBasicPermission(EBasicPermissionScope permissionScope, String instanceId,
            EBasicPermission permission) {
        return getBasicPermissions(permissionScope, instanceId).contains(permission);
    }

    /**
     * Gets the {@link EBasicPermission} for the user on a given
     * <code>instanceId</code> of {@link EBasicPermissionScope}
     * <code>permissionsScope</code>.
     */
    private Set<EBasicPermission> getBasicPermissions(EBasicPermissionScope permissionsScope, String instanceId) {
        // A fresh set, so the union built here never alters the stored sets.
        Set<EBasicPermission> result = new HashSet<>();
        result.addAll(getGlobalBasicPermissions(permissionsScope));

        // An unknown scope or instance contributes nothing instead of failing.
        result.addAll(Optional.ofNullable(
                basicPermissionsByScopeAndInstance.getOrDefault(permissionsScope, CollectionUtils.emptyMap())
                .get(instanceId)).orElse(CollectionUtils.emptySet()));

        return result;
    }

}
