package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/**
 * Stores the most recently opened dashboards per project for a user.
 * This option does not perform any data manipulation, but just wraps the field 'projectDashboardMapping'.
 */
public class LastDashboardOpenedByUserOption implements IOption {
	/** version id. */
	private static final long serialVersionUID = 1L;

	/** Option name. */
	public static final String OPTION_NAME = "dashboard.lastAccessed";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "The most recently opened dashboard per project";

	/** A stringified map of the projects and their most recently used dashboards */
	@JsonProperty("projectDashboardMapping")
	@AOptionFieldDescription(description = "A stringified map of the projects and their most recently used dashboards")
	public String projectDashboardMapping = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Always returns null, so any string, including null or malformed text, is accepted as
		// valid for the stored mapping.
		return null;
	}
}
