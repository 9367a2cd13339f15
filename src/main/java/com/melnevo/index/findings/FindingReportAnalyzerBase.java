package com.melnevo.index.findings;

import org.solmerio.engine.index.core.PathLookupIndex;

/**
 * Base class for readers of the reports of external analysis tools that map the files named in
 * the report to uniform paths.
 */
public abstract class FindingReportAnalyzerBase {

	/** Index to resolve the paths of the report to uniform paths. */
	protected final PathLookupIndex pathLookupIndex;

	/** Constructor. */
	protected FindingReportAnalyzerBase(PathLookupIndex pathLookupIndex) {
		this.pathLookupIndex = pathLookupIndex;
	}
}
