package com.melnevo.ui.option;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;

/** Stores the last dashboard opened in a project by a user */
public class LastDashboardOpenedByUserOption implements IOption {
	/**
	 * Bumping this breaks deserialization of option values stored under the old version.
	 */
	private static final long serialVersionUID = 1;

	/** The name of this option */
	public static final String OPTION_NAME = "dashboard.lastAccessed";

	/** A short description */
	public static final String OPTION_DESCRIPTION = "The most recently opened dashboard per project";

	/** A stringified map of the projects and their most recently used dashboards */
	@JsonProperty("projectDashboardMapping")
	@OptionFieldDescription(description = "A stringified map of the projects and their most recently used dashboards")
	public String projectDashboardMapping = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// The mapping is free text, so any value, including null, is accepted.
		return null;
	}

}
