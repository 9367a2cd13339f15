package org.solmerio.engine.sourcecode.coverage;

import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ELineCoverage {

	/**
	 * Each constant returns exactly the list from the matching LineCoverageInfo getter.
	 */
	NOT_COVERED(LineCoverageInfo::getUncoveredLines),

	PARTIALLY_COVERED(LineCoverageInfo::getPartiallyCoveredLines),

	FULLY_COVERED(LineCoverageInfo::getFullyCoveredLines);

	/** Extracts the lines relevant for this coverage type. */
	private final Function<LineCoverageInfo, List<Integer>> relevantLinesFunction;

	/**
	 * Storing a getter reference keeps the choice of lines with the constant, so no switch on the
	 * type is needed.
	 */
	private ELineCoverage(Function<LineCoverageInfo, List<Integer>> relevantLinesFunction) {
		this.relevantLinesFunction = relevantLinesFunction;
	}

	/** Returns the relevant lines based on this line coverage type. */
	public List<Integer> getRelevantLines(LineCoverageInfo lineCoverageInfo) {
		return relevantLinesFunction.apply(lineCoverageInfo);
	}

}
