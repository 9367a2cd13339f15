package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** Input specification for a diff operation */
@ExportToJavaScript
public class DiffInputDescription {

	/** The left element to display. */
	@JsonProperty("left")
	private final DiffInputLocation left;

	/** The right element to display. */
	@JsonProperty("right")
	private final DiffInputLocation right;

	/** Constructor. */
	public DiffInputDescription(DiffInputLocation leftLocation, DiffInputLocation rightLocation) {
		left = leftLocation;
		right = rightLocation;
	}
}
