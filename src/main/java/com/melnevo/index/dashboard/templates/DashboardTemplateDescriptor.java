package com.melnevo.index.dashboard.templates;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.dashboard.DashboardDescriptorBase;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Descriptor for a dashboard template.
 */
@ExportToJavaScript
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The description of the template. */
	@JsonProperty("description")
	public String description;

}
