package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.index.shared.ISubject;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Value type representing a change of roles. The change contains the roles
 * that are to be added as well as the roles that are to be removed.
 */
@ExportToJavaScript
public class RoleChange {

	/** Role assignments to add. */
	@JsonProperty(ADDED_ROLES_PROPERTY)
	public final Set<RoleAssignment> addedRoles;

	/** Role assignments to remove. */
	@JsonProperty(REMOVED_ROLES_PROPERTY)
	public final Set<RoleAssignment> removedRoles;

	/** Constant for my serialization. */
	private static final String ADDED_ROLES_PROPERTY = "addedRoles";

	/** Constant for my serialization. */
	private static final String REMOVED_ROLES_PROPERTY = "removedRoles";

	/** Default constructor initializing empty change. */
	public RoleChange() {
		this(CollectionUtils.emptySet(), CollectionUtils.emptySet());
	}

	/**
	 * Creates a role change making the given subject have the given role.
	 */
	public RoleChange(ISubject subject, String roleName) {
		this(CollectionUtils.asHashSet(new RoleAssignment(subject.getSubjectType(), subject.getSubjectId(), roleName)),
				CollectionUtils.emptySet());
	}

	/** Creates the object from properties. */
	@JsonCreator
	public RoleChange(@JsonProperty(ADDED_ROLES_PROPERTY) Set<RoleAssignment> addedRoles,
			@JsonProperty(REMOVED_ROLES_PROPERTY) Set<RoleAssignment> removedRoles) {
		this.addedRoles = addedRoles;
		this.removedRoles = removedRoles;
	}

	/**
	 * States whether there are any changes.
	 */
	public boolean hasChange() {
		return addedRoles.size() > 0 || removedRoles.size() > 0;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Removed roles: " + removedRoles + " Added roles: " + addedRoles;
	}
}
