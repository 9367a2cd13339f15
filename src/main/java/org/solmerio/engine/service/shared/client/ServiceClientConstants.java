package org.solmerio.engine.service.shared.client;

/**
 * Parameter names for the {@link ServiceClient}.
 */
public class ServiceClientConstants {

	/** Indicates whether the call should be executed recursively or not */
	public static final String RECURSIVE_PARAMETER = "recursive";

	/** Parameter which indicates the baseline which to inquire in the call */
	static final String BASELINE_PARAMETER = "baseline";

	/** Parameter which indicates whether the fetch should contain the findings in changed code. */
	static final String INCLUDE_CHANGED_CODE_FINDINGS_PARAMETER = "include-changed-code-findings";

	/** Parameter to indicate the metric which should be taken into account for metric distribution */
	static final String PRINCIPAL_METRIC_INDEX_PARAMETER = "principal-metric-index";

	/** Parameter for the relevant metric indexes */
	static final String METRIC_INDEXES_PARAMETER = "metric-indexes";

	/** Boundary parameter */
	static final String BOUNDARY_PARAMETER = "boundaries";

	/** Timestamp parameter */
	static final String TIMESTAMP_PARAMETER_NAME = "t";

	/** Start Timestamp parameter for calls which need a start and end timestamp */
	static final String TIMESTAMP_ONE_PARAMETER_NAME = "t1";

	/** End Timestamp parameter for calls which need a start and end timestamp */
	static final String TIMESTAMP_TWO_PARAMETER_NAME = "t2";
}
