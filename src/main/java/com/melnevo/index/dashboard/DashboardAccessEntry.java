package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Grants a certain <i>accessRight</i> on a dashboard to a given <i>user</i> or
 * <i>group</i>.
 */
public class DashboardAccessEntry implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the user or group to which access is granted. */
	@JsonProperty("userOrGroup")
	public String userOrGroup;

	/** The kind of access that is granted. */
	@JsonProperty("accessRight")
	public EDashboardAccessRight accessRight;
}
