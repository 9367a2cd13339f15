package org.solmerio.engine.service.api.authorization;

import java.util.function.Function;

import org.solmerio.engine.service.permissions.ServicePermissions;

/**
 * A list of complex permissions, it can be checked to which extent a user has those.
 */
public enum EComplexPermission {
    /**
     * Checks that a user has rights on the admin perspective.
     */
    MAY_ACCESS_ADMIN_PERSPECTIVE((ServicePermissions permissions) -> permissions.mayAccessAdminPerspective(),
            "User must permissions configure users or groups or have permissions to edit global notification settings or to create backups."),
    /**
     * Check that a user has rights on the projects perspective.
     */
    MAY_ACCESS_PROJECTS_PERSPECTIVE(
            (ServicePermissions permissions) -> permissions.mayAccessProjectsPerspective(),
            "User must have permission to either configure projects, analysis profiles, metric threshold configurations or permission to edit external findings or metrics schemas.");

    /**
     * Method to apply on the permissions to check the permission.
     */
    private final Function<ServicePermissions, Boolean> permissionCheck;

    /**
     * The description of the permission.
     */
    private final String description;

    /**
     * @param permissionCheck
     *            the method to apply on the {@link ServicePermissions} to check
     *            the permission.
     * @param description
     *            the description of the permission.
     */
    private EComplexPermission(Function<ServicePermissions, Boolean> permissionCheck, String description) {
        // The check is a function, so each constant carries its own combination of permission
        // methods rather than a fixed list.
        this.permissionCheck = permissionCheck;
        this.description = description;
    }

    /**
     * Returns if the permission applied to the provided
     * {@link ServicePermissions} returns {@code true} or {@code false}
     * 
     * @param servicePermissions
     *            the permissions to test
     * @return {@code true} if the permissions have the required permission and
     *         {@code false} otherwise.
     */
    public boolean hasPermission(ServicePermissions servicePermissions) {
        // The result of the function is unboxed here, so a null Boolean from a check would throw a
        // NullPointerException.
        return permissionCheck.apply(servicePermissions);
    }

    /** Getter for the description of the permission */
    public String getDescription() {
        return description;
    }

}
