/*
 * Gives the role base a concrete type for global permissions; the version 181 migrator maps the
 * stored global role class name onto it, reads records into it and adds permissions.
 */
package com.melnevo.index.migration.v181_view_user_statistics_permission;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Set;

/**
 * Global role migration.
 */
public class V181GlobalRole extends V181RoleBase<V181EGlobalPermission> {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	@JsonCreator
	public V181GlobalRole(String readableName, String description, boolean isMutable,
			Set<V181EGlobalPermission> permissions) {
		super(readableName, description, isMutable, permissions);
	}

}
