package com.melnevo.index.report.parser;

import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

/**
 * A report parser for ABAP coverage (SCOV) data, which needs the mapping of SCOV ids to method
 * locations.
 */
public interface IAbapScovHandlingParser extends IReportParser {

	/** Sets the index of the mappings from SCOV ids to method locations. */
	void setAbapScovMethodMappingIndex(AbapScovMethodMappingIndex mappingIndex);
}
