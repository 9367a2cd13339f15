package com.melnevo.index.report.generic;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.report.parser.ReportParserException;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * JSON schema for external analysis tool findings that are to be imported into Melnevo.
 */
public class ExternalFindingFileData {

	/** {@see #getFindings()}. */
	@JsonProperty("findings")
	private ExternalFindingData[] findings;

	/** {@see #getPath()}. */
	@JsonProperty("path")
	private String path;

	/** {@see #getContent()} */
	@JsonProperty("content")
	@Nullable
	private String content;

	/** Validate JSON structure after json deserialization */
	public void validate() throws ReportParserException {
		// An empty or missing path is rejected before any finding is checked, so a file entry
		// without a path fails the whole report.
		if (StringUtils.isEmpty(getPath())) {
			throw new ReportParserException("The finding path may not be empty/null!");
		}

		// Each finding validates itself; the first invalid one aborts validation by throwing.
		for (ExternalFindingData finding : getFindings()) {
			finding.validate();
		}
	}

	/** Returns the list of findings for a file. */
	public ExternalFindingData[] getFindings() {
		// A missing "findings" key yields an empty array, so callers can iterate without a null
		// check and a file with no findings still validates.
		if (findings == null) {
			return new ExternalFindingData[0];
		}
		return findings;
	}

	/**
	 * Returns the reported path of the file whose findings are listed. This path does not have to be
	 * a Melnevo path (i.e. a project-wide-unique path). It may only be a the suffix of that path,
	 * e.g. 'MyClass.java'. The final path will be determined by resolving the reported path into
	 * Melnevo specific paths.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the file content that was analyzed. Optional, may be <code>null</code>.
	 */
	public String getContent() {
		return content;
	}
}
