/*
 * Holds one immutable comment text that Jackson writes and reads under the same JSON key.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class SlideComment implements Serializable {

	/**
	 * Shared by the field and the constructor parameter, so serialized and deserialized keys
	 * match.
	 */
	private static final String PROPERTY_TEXT = "text";

	/**
	 * The text, might also be markdown to be rendered
	 */
	@JsonProperty(PROPERTY_TEXT)
	public final String text;

	/**
	 * Jackson builds instances through this constructor because the field is final.
	 */
	@JsonCreator
	public SlideComment(@JsonProperty(PROPERTY_TEXT) String commentText) {
		this.text = commentText;
	}
}
