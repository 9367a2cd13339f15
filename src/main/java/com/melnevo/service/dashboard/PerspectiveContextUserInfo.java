package com.melnevo.service.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.service.permissions.PermissionSummary;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** User information for {@link PerspectiveContext}. */
@ExportToJavaScript
public class PerspectiveContextUserInfo {

	/** Current user. */
	@JsonProperty("currentUser")
	public final User currentUser;

	/**
	 * Whether the current user is an admin, taken from the {@link PermissionSummary}.
	 */
	@JsonProperty("isAdmin")
	public final boolean isAdmin;

	/**
	 * The perspective related user options for the current user.
	 *
	 * This is a map from option identifiers to the options.
	 */
	@JsonProperty("userOptions")
	public final Map<String, IOption> userOptions;

	/**
	 * The permission summary for the current user.
	 */
	@JsonProperty("permissionSummary")
	public final PermissionSummary permissionSummary;

	/** The allowed perspective pages for the current user. */
	@JsonProperty("allowedPerspectivePageNames")
	public final List<String> allowedPerspectivePageNames;

	public PerspectiveContextUserInfo(
			User currentUser,
			Map<String, IOption> userOptions,
			List<String> allowedPerspectivePageNames,
			PermissionSummary permissionSummary) {
		this.currentUser = currentUser;
		this.userOptions = userOptions;
		this.allowedPerspectivePageNames = allowedPerspectivePageNames;
		this.permissionSummary = permissionSummary;
		// The admin flag is taken from the permission summary, so the two fields always agree. A
		// null summary would throw here.
		this.isAdmin = permissionSummary.isAdmin();
	}

}
