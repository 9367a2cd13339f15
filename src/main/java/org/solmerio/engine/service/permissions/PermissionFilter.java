package org.solmerio.engine.service.permissions;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Class to filter a list of objects with a {@link PermissionLookup}.
 * 
 * @param <S>
 *            The type of the objects to filter.
 * @param <T>
 *            The type of the permission. May be any of the permission enums
 *            like {@link EBasicPermission} for instance.
 */
public class PermissionFilter<S, T> {

    /** The permission lookup to check the permissions with. */
    private final PermissionLookup<T> permissionLookup;

    /** Function to get the id of the objects */
    private final Function<S, String> identityExtractor;

    /** The needed permission that the user needs to have. */
    private final T neededPermission;

    /**
     * Create a new PermissionFilter.
     * 
     * @param permissionLookup
     *            The permission lookup to check the permissions with.
     * @param identityExtractor
     *            Function to get the id of the objects
     * @param neededPermission
     *            The needed permission that the user needs to have.
     */
    public PermissionFilter(PermissionLookup<T> permissionLookup, Function<S, String> identityExtractor,
            T neededPermission) {
        this.permissionLookup = permissionLookup;
        this.identityExtractor = identityExtractor;
        this.neededPermission = neededPermission;
    }

    /** Filter <code>objects</code> with the given permissions. */
    public List<S> filter(List<S> objects) {
        // A new list is returned that keeps the input order; the input list is left unchanged.
        return objects.stream()
                .filter(object -> permissionLookup.hasPermission(identityExtractor.apply(object), neededPermission))
                .collect(Collectors.toList());
    }

}
