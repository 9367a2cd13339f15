package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.MethodLocation;

import java.util.Optional;

import org.solmerio.lib.commons.collections.PairList;

/**
 * A report parser whose reports also contain usage data (how often methods were executed), e.g.
 * coverage recorded in production.
 */
public interface IUsageDataProvider extends IReportParser {

	/**
	 * Returns the change of the usage count per method between the previous content of the report
	 * (empty if the report is new) and the content parsed last.
	 */
	PairList<MethodLocation, Long> extractUsageDataDelta(Optional<String> oldReportContent)
			throws ReportParserException;
}
