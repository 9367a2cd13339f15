package com.melnevo.index.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Describes a source of coverage for test gap analysis (a coverage partition of the project or a cross-annotation
 * project) with the first and last coverage upload in the time frame of interest.
 */
@ExportToJavaScript
public class CoverageSourceInfo {

	/** The name of the partition or cross-annotation project. */
	@JsonProperty("partition")
	private final String partition;

	/** Timestamp of the first upload, or -1 if there is none. */
	@JsonProperty("firstTimestamp")
	private final long firstTimestamp;

	/** Timestamp of the last upload, or -1 if there is none. */
	@JsonProperty("lastTimestamp")
	private final long lastTimestamp;

	/** Whether the source is a cross-annotation project. */
	@JsonProperty("isCrossAnnotationProject")
	private final boolean isCrossAnnotationProject;

	/** Message describing the first upload. */
	@JsonProperty("firstMessage")
	private final String firstMessage;

	/** Message describing the last upload. */
	@JsonProperty("lastMessage")
	private final String lastMessage;

	/** Constructor. */
	public CoverageSourceInfo(String partition, long firstTimestamp, long lastTimestamp,
			boolean isCrossAnnotationProject, String firstMessage, String lastMessage) {
		this.partition = partition;
		this.firstTimestamp = firstTimestamp;
		this.lastTimestamp = lastTimestamp;
		this.isCrossAnnotationProject = isCrossAnnotationProject;
		this.firstMessage = firstMessage;
		this.lastMessage = lastMessage;
	}
}
