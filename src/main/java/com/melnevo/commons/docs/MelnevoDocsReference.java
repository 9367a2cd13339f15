package com.melnevo.commons.docs;

/**
 * Holds the documentation URLs that are used in Melnevo.
 */
public class MelnevoDocsReference {

	private static final String SERVER_DOC_BASE_URL = "documentation/";

	/** External findings. */
	public static final String EXTERNAL_FINDINGS_DESCRIPTIONS = "reference/ui/project/external-findings-descriptions";

	/** Metric descriptions; paste external metric id after slash. */
	public static final String EXTERNAL_METRIC_DESCRIPTION = "reference/ui/project/external-metric-descriptions/";

	/** Creates doc link for topic that is relative to Melnevo documentation base URL. */
	public static String getDocsUrl(String topic) {
		// Plain concatenation: topic must not start with a slash, e.g. "x/y" gives
		// "documentation/x/y".
		return SERVER_DOC_BASE_URL + topic;
	}
}
