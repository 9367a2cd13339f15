package com.melnevo.index.findings.calculation;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Holds three different {@link FilteredFindingsList} for each finding in a finding delta: added findings, findings on
 * changed code, and removed findings.
 */
public record FilteredFindingDelta(FilteredFindingsList addedFindings, FilteredFindingsList findingsInChangedCode,
								   FilteredFindingsList removedFindings) {

	/**
	 * Only the displayed findings are converted back; findings dropped by category filters and the
	 * excluded counts are lost.
	 */
	public FindingDelta toFindingDelta() {
		return FindingDelta.create(
				CollectionUtils.map(addedFindings().filteredFindings(), TrackedFinding::new),
				CollectionUtils.map(findingsInChangedCode().filteredFindings(), TrackedFinding::new),
				CollectionUtils.map(removedFindings().filteredFindings(), TrackedFinding::new)
		);
	}

}
