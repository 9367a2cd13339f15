package com.melnevo.service.audit;

/**
 * Keys of the localized texts used in audit exports. The texts are read from
 * the audit export resource bundle (see {@link EAuditExportLanguage}).
 */
public enum EAuditMessageKey {

	/** Header of the metric column. */
	METRIC_HEADER("metric.header"),

	/** Name of the application project (code without tests). */
	APPLICATION_PROJECT("project.application"),

	/** Name of the test project (test code only). */
	TEST_PROJECT("project.test"),

	/** Name of the project with all code. */
	ALL_PROJECT("project.all"),

	/** The file size metric. */
	FILE_SIZE_METRIC("metric.file.size"),

	/** The method length metric. */
	METHOD_LENGTH_METRIC("metric.method.length"),

	/** The nesting depth metric. */
	NESTING_DEPTH_METRIC("metric.nesting.depth"),

	/** The sum row of the structure metrics table. */
	STRUCTURE_METRIC_SUM("metric.structure.sum"),

	/** Caption of the missing comments table. */
	MISSING_COMMENTS_METRICS("metrics.comments.missing"),

	/** Comment completeness over all commentable elements. */
	ALL_COMMENTS_METRIC("metric.comments.all"),

	/** Comment completeness of attributes. */
	ATTRIBUTE_COMMENTS_METRIC("metric.comments.attribute"),

	/** Comment completeness of methods. */
	METHOD_COMMENTS_METRIC("metric.comments.method"),

	/** Comment completeness of types. */
	TYPE_COMMENTS_METRIC("metric.comments.type"),

	/** Caption of the redundancy (clones) table. */
	REDUNDANCY_METRICS("metrics.redundancy"),

	/** The clone coverage metric. */
	CLONE_COVERAGE_METRIC("metric.clone.coverage"),

	/** The most frequent clone metric. */
	MOST_FREQUENT_CLONE_METRIC("metric.clone.most.frequent"),

	/** The longest clone metric. */
	LONGEST_CLONE_METRIC("metric.clone.longest"),

	/** The number of clones metric. */
	NUMBER_OF_CLONES_METRIC("metric.clone.count");

	/** The key in the resource bundle. */
	private final String messageKey;

	/** Constructor. */
	private EAuditMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	/** Returns the key in the resource bundle. */
	public String getMessageKey() {
		return messageKey;
	}
}
