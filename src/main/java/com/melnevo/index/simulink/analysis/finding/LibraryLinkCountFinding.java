/*
 * Flags a model whose LibraryLinkCountMetric value exceeds configured thresholds;
 * MetricThresholdFindingBase computes the value and adds at most one yellow or red finding at the
 * model, grouped as "Many library links".
 */
package com.melnevo.index.simulink.analysis.finding;

import com.melnevo.index.simulink.analysis.SimulinkFindingAnalysis;
import com.melnevo.index.simulink.analysis.metric.LibraryLinkCountMetric;

/** Marks models with more library links than the thresholds allow. */
@SimulinkFindingAnalysis(name = "Many library links", description = "Marks models with more library links than the thresholds allow.", group = "Library Links", qualityIndicator = "Structure")
public class LibraryLinkCountFinding extends MetricThresholdFindingBase {

	/** Constructor. */
	public LibraryLinkCountFinding() {
		// initialize then needs libraryLinksThresholds-yellow and libraryLinksThresholds-red; a
		// missing or non-numeric one throws SolmeRioException.
		super(new LibraryLinkCountMetric(), "libraryLinksThresholds");
	}
}
