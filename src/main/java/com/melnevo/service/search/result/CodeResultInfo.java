/*
 * Holds a slice of a file's filtered text for display, serialized with Jackson: the text, the
 * number of its first line and its start offset, plus token and style lists that CodeSearchHit
 * fills and rebases in place.
 */
package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.FormattedTokenElementInfo;

public class CodeResultInfo implements IResultInfo {
	@JsonProperty("text")
	private final String text;
	@JsonProperty("firstLine")
	private final int firstLine;
	@JsonProperty("firstOffset")
	private final int firstOffset;

	@JsonProperty("tokens")
	final List<Integer> tokens = new ArrayList<>();

	@JsonProperty("styles")
	final List<FormattedTokenElementInfo.TokenStyle> styles = new ArrayList<>();

	public CodeResultInfo(String text, int firstLine, int firstOffset) {
		this.text = text;
		this.firstLine = firstLine;
		this.firstOffset = firstOffset;
	}
}
