package com.melnevo.index.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * The basic properties for a descriptor of a dashboard and for the descriptor
 * of a dashboard template.
 */
@ExportToJavaScript
public abstract class DashboardDescriptorBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/**
	 * Separator used to connect the dashboard owner with the dashboard name in the
	 * qualified name of a dashboard.
	 */
	public static final String QUALIFIED_NAME_SEPARATOR = "/";

	/** The optional name of this descriptor. */
	@JsonProperty("name")
	@Nullable
	public String name;

	/** Username of the owner of this dashboard. */
	@JsonProperty("owner")
	public String owner;

	/** Full JSON configuration of this dashboard. */
	@JsonProperty("descriptorJSON")
	public String descriptorJSON;

	/**
	 * Name of dashboard descriptor qualified with the user that owns this
	 * dashboard.
	 */
	public String getQualifiedName() {
		// Owner "alice" and name "Overview" give "alice/Overview". A null name yields
		// "alice/null".
		return owner + QUALIFIED_NAME_SEPARATOR + name;
	}
}
