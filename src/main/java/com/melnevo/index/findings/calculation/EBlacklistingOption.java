package com.melnevo.index.findings.calculation;

/**
 * Options for filtering findings by their blacklisting state (see
 * {@link FindingsBlacklistFilter#BLACKLISTING_PARAMETER_NAME}).
 */
public enum EBlacklistingOption {
	
	/**
	 * Filter out every blacklisted finding.
	 */
	EXCLUDED,
	/**
	 * No filtering; findings are returned unchanged.
	 */
	ALL,
	ONLY_BLACKLISTED,
	ONLY_TOLERATED,
	ONLY_FALSE_POSITIVES
}
