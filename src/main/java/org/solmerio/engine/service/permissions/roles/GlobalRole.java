package org.solmerio.engine.service.permissions.roles;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A global role provides a set of {@link EGlobalPermission}s. Global roles can
 * be assigned to a user or a group to globally extend the permissions the user
 * can have.
 * <p>
 * Note: An instance of this class must not be modified once provided to the
 * client.
 */
@ExportToJavaScript
public class GlobalRole extends RoleBase<EGlobalPermission> {

	/** Generated. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public GlobalRole(String readableName, String description, Set<EGlobalPermission> permissions) {
		// Delegates to the base constructor that marks the role as mutable.
		super(readableName, description, permissions);
	}

	/** Constructor. */
	public GlobalRole(String readableName, String description, EGlobalPermission... permissions) {
		// The varargs permissions are collected into a new hash set by the base class; the
		// resulting role is mutable.
		super(readableName, description, permissions);
	}

	/** Constructor. Used during de- and serialization. */
	@JsonCreator
	public GlobalRole(@JsonProperty(READABLE_NAME_PROPERTY) String readableName,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(IS_MUTABLE_PROPERTY) boolean isMutable,
			@JsonProperty(PERMISSIONS_PROPERTY) Set<EGlobalPermission> permissions) {
		// Only this constructor keeps the mutability flag from the serialized form; the others
		// always set it to true.
		super(readableName, description, isMutable, permissions);
	}
}
