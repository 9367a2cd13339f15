package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * JSON schema of one finding of an external analysis tool in the generic findings format (see
 * {@link ExternalFindingFileData}). The location is given by character offsets, by lines, by a
 * qualified name (identifier) or not at all (the whole file).
 */
public class ExternalFindingData {

	/** The id of the finding type (rule). */
	@JsonProperty("findingTypeId")
	private String findingTypeId;

	/** The message. */
	@JsonProperty("message")
	private String message;

	/** The assessment (e.g. RED or YELLOW); optional. */
	@JsonProperty("assessment")
	@Nullable
	private ETrafficLightColor assessment;

	/** The first line (1-based); optional. */
	@JsonProperty("startLine")
	@Nullable
	private Integer startLine;

	/** The last line (inclusive); optional. */
	@JsonProperty("endLine")
	@Nullable
	private Integer endLine;

	/** The start offset (0-based character offset); optional. */
	@JsonProperty("startOffset")
	@Nullable
	private Integer startOffset;

	/** The end offset (inclusive); optional. */
	@JsonProperty("endOffset")
	@Nullable
	private Integer endOffset;

	/** The qualified name of the element the finding is in; optional. */
	@JsonProperty("identifier")
	@Nullable
	private String identifier;

	/** Further properties of the finding; optional. */
	@JsonProperty("properties")
	@Nullable
	private Map<String, Object> properties;

	/**
	 * Validates the finding after deserialization: lines and offsets must not be negative and end
	 * values must not be before start values.
	 */
	public void validate() throws ReportParserException {
		if (startLine != null && startLine < 0 || endLine != null && endLine < 0 || startOffset != null
				&& startOffset < 0 || endOffset != null && endOffset < 0) {
			throw new ReportParserException("Negative line or offset in finding: " + this);
		}
		if (startLine != null && endLine != null && endLine < startLine) {
			throw new ReportParserException("End line before start line in finding: " + this);
		}
		if (startOffset != null && endOffset != null && endOffset < startOffset) {
			throw new ReportParserException("End offset before start offset in finding: " + this);
		}
	}

	/** Returns the finding type id. */
	public String getFindingTypeId() {
		return findingTypeId;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the assessment or <code>null</code>. */
	public ETrafficLightColor getAssessment() {
		return assessment;
	}

	/** Returns the start line or <code>null</code>. */
	public Integer getStartLine() {
		return startLine;
	}

	/** Returns the end line or <code>null</code>. */
	public Integer getEndLine() {
		return endLine;
	}

	/** Returns the start offset or <code>null</code>. */
	public Integer getStartOffset() {
		return startOffset;
	}

	/** Returns the end offset or <code>null</code>. */
	public Integer getEndOffset() {
		return endOffset;
	}

	/** Returns the identifier or <code>null</code>. */
	public String getIdentifier() {
		return identifier;
	}

	/** Returns the properties (empty if none). */
	public Map<String, Object> getProperties() {
		if (properties == null) {
			return new HashMap<>();
		}
		return properties;
	}

	@Override
	public String toString() {
		return "{findingTypeId=" + findingTypeId + ", message=" + message + ", assessment=" + assessment
				+ ", startLine=" + startLine + ", endLine=" + endLine + ", startOffset=" + startOffset
				+ ", endOffset=" + endOffset + ", identifier=" + identifier + "}";
	}
}
