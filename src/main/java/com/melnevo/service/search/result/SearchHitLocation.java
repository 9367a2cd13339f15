package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** The location of a search hit. */
@ExportToJavaScript
public class SearchHitLocation {

	/** The offset where the highlight starts. */
	@JsonProperty("offset")
	private final int offset;

	/** The length of the highlight. */
	@JsonProperty("length")
	private final int length;

	/**
	 * Offset and length are in characters of the text the hit was found in.
	 */
	public SearchHitLocation(int offset, int length) {
		this.length = length;
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}
}
