package org.solmerio.engine.service.permissions;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.GlobalRole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** All permissions of a user */
class UserPermissions {

	/** The configuration features this user is allowed to access */
	private final Set<EConfigurationFeature> configurationFeatures = new HashSet<>();

	/** The global permissions for this user */
	private final Set<EGlobalPermission> globalPermissions = new HashSet<>();
	/** The project permissions for this user */
	private final ProjectPermissions projectPermissions;
	/** The basic permissions for this user */
	private final BasicPermissions basicPermissions;

	/** The logged in user; throws an {@link UnauthorizedException} if no user is present. */
	private final CollectionUtils.SupplierWithException<User, UnauthorizedException> authorizedUserSupplier;

	/**
	 * Constructor for an existing user with permissions.
	 *
	 * @param user
	 *            the user
	 */
	public UserPermissions(User user) {
		// A null user is accepted here and rejected only when the user is asked for. An anonymous
		// instance can therefore still answer permission queries, which return false unless
		// permissions were added.
		this.authorizedUserSupplier = () -> {
			if (user == null) {
				throw new UnauthorizedException("No user logged in.");
			} else {
				return user;
			}
		};
		this.basicPermissions = new BasicPermissions();
		// Project permissions share this supplier, so they fail in the same way when no user is
		// logged in.
		this.projectPermissions = new ProjectPermissions(authorizedUserSupplier);
	}

	/**
	 * Constructor for a non-existing user.
	 */
	public UserPermissions() {
		// Every later call to getLoggedInUserChecked on this instance throws.
		this(null);
	}

	/** Returns the logged in user or throws an {@link UnauthorizedException} if not present */
	public User getLoggedInUserChecked() throws UnauthorizedException {
		return authorizedUserSupplier.get();
	}

	/** Adds the global permissions of the given role to this instance. */
	public void addGlobalPermissions(GlobalRole globalRole) {
		// Permissions only accumulate. Roles that grant the same permission collapse in the set,
		// and adding a role never removes one.
		globalPermissions.addAll(globalRole.getPermissions());
	}

	/**
	 * Adds an accessible configuration feature
	 */
	public void addConfigurationFeature(EConfigurationFeature configurationFeature) {
		configurationFeatures.add(configurationFeature);
	}

	public ProjectPermissions getProjectPermissions() {
		return projectPermissions;
	}

	public BasicPermissions getBasicPermissions() {
		return basicPermissions;
	}

	/**
	 * Checks if the current user has a specific global permission.
	 * 
	 * @param globalPermission
	 *            the permission to check.
	 * @throws UnauthorizedException
	 *             if the user does not have the given permission or no user is logged in.
	 */
	public void checkGlobalPermission(EGlobalPermission globalPermission) throws UnauthorizedException {
		if (!hasGlobalPermission(globalPermission)) {
			// Building this message calls the supplier. With no user it throws "No user logged
			// in." instead of this message.
			throw new UnauthorizedException(
					"The current user " + authorizedUserSupplier.get() + 
					" doesn't have the global permission " + globalPermission + ".");
		}
	}

	/**
	 * Checks if the current user has a specific global permission.
	 * 
	 * @param globalPermission
	 *            the permission to check.
	 * @returns true if the user has the given global permission
	 */
	public boolean hasGlobalPermission(EGlobalPermission globalPermission) {
		// No logged-in user is needed. The result reflects only the roles added so far.
		return globalPermissions.contains(globalPermission);
	}

	/** Creates a permission summary */
	public PermissionSummary createPermissionSummary() {
		// Features and global permissions are passed as unmodifiable sets, so the summary cannot
		// change this instance.
		return new PermissionSummary(CollectionUtils.asUnmodifiable(this.configurationFeatures),
				CollectionUtils.asUnmodifiable(this.globalPermissions), 
				projectPermissions.getGlobalEProjectPermissions(),
				projectPermissions.getProjectPermissionsByProject());
	}

	/** Checks if the current user has a permission to access the passed configuration feature */
	public boolean mayAccessConfigurationFeature(EConfigurationFeature feature) {
		return configurationFeatures.contains(feature);
	}
}
