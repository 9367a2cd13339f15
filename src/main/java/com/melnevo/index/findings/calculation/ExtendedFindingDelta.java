package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Added, changed and removed findings with extended information.
 */
public record ExtendedFindingDelta(List<ExtendedTrackedFinding> addedFindings, List<ExtendedTrackedFinding> findingsInChangedCode,
								   List<ExtendedTrackedFinding> removedFindings) {

	/**
	 * Filters added, changed and removed findings and creates a {@link FilteredFindingDelta} based on the remaining
	 * findings.
	 */
	public FilteredFindingDelta applyFilter(BasicFindingsFilterSettings filterSettings,
		FindingsCalculationInfo calculationInfo) throws StorageException {
		// Each of the three lists is filtered on its own with the same settings and calculation
		// info; a storage failure in any of them ends the whole call.
		FilteredFindingsList addedFindings = BasicFindingFilterUtils
				.filterFindings(this.addedFindings, filterSettings, calculationInfo);
		FilteredFindingsList findingsInChangedCode = BasicFindingFilterUtils
				.filterFindings(this.findingsInChangedCode, filterSettings, calculationInfo);
		FilteredFindingsList removedFindings = BasicFindingFilterUtils
				.filterFindings(this.removedFindings, filterSettings, calculationInfo);

		return new FilteredFindingDelta(addedFindings, findingsInChangedCode, removedFindings);
	}
}
