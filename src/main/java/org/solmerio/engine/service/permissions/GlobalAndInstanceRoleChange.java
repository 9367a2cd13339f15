package org.solmerio.engine.service.permissions;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Simple data container for a combination of changes for global and instance
 * roles.
 */
@ExportToJavaScript
public class GlobalAndInstanceRoleChange {

	/** Property name for {@link #globalChange}. */
	private static final String GLOBAL_CHANGE_PROPERTY = "globalChange";

	/** Property name for {@link #instanceChange}. */
	private static final String INSTANCE_CHANGE_PROPERTY = "instanceChange";

	/** Change to global subject role assignments. */
	@JsonProperty(GLOBAL_CHANGE_PROPERTY)
	public final RoleChange globalChange;

	/** Change to instance role assignments of the subject. */
	@JsonProperty(INSTANCE_CHANGE_PROPERTY)
	public final RoleChange instanceChange;

	/** Constructor. */
	@JsonCreator
	public GlobalAndInstanceRoleChange(@JsonProperty(GLOBAL_CHANGE_PROPERTY) RoleChange globalChange,
			@JsonProperty(INSTANCE_CHANGE_PROPERTY) RoleChange instanceChange) {
		// Either change may be null when the JSON omits it; no check is made here.
		this.globalChange = globalChange;
		this.instanceChange = instanceChange;
	}
}
