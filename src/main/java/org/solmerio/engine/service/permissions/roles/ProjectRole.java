package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A project role provides a set of {@link EProjectPermission}s.
 * <p>
 * Note: An instance of this class must not be modified once provided to the
 * client.
 */
@ExportToJavaScript
public class ProjectRole extends RoleBase<EProjectPermission> {

	/** Generated. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ProjectRole(String readableName, String description, Set<EProjectPermission> permissions) {
		// Roles created through this constructor are always mutable.
		super(readableName, description, permissions);
	}

	/** Constructor. Used during de- and serialization. */
	@JsonCreator
	public ProjectRole(@JsonProperty(READABLE_NAME_PROPERTY) String readableName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(IS_MUTABLE_PROPERTY) boolean isMutable,
			@JsonProperty(PERMISSIONS_PROPERTY) Set<EProjectPermission> permissions) {
		// Only this constructor restores the serialized mutability flag, so immutable roles
		// survive a round trip.
		super(readableName, description, isMutable, permissions);
	}

	/** Constructor. */
	public ProjectRole(String readableName, String description, EProjectPermission... permissions) {
		// The varargs permissions are collected into a new hash set by the base class; duplicates
		// collapse.
		super(readableName, description, permissions);
	}
}
