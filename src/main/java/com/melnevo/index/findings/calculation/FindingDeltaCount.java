package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.tracking.FindingChurnList;

/**
 * Reports how many findings were added, changed and removed in some code range. For detailed information see
 * {@link org.solmerio.engine.index.shared.FindingDelta}.
 *
 * @param addedFindings       The number of newly added findings.
 * @param findingsInChangedCode The number of listed findings whose code has changed.
 * @param removedFindings     The number of removed findings.
 */
public record FindingDeltaCount(@JsonProperty int addedFindings, @JsonProperty int findingsInChangedCode,
								@JsonProperty int removedFindings) {

	/** Creates {@link FindingDeltaCount} from the instance {@link FilteredFindingDelta} */
	public static FindingDeltaCount create(FilteredFindingDelta delta) {
		// These counts follow the displayed lists after every filter, category filters included,
		// so excluded findings are not counted.
		return new FindingDeltaCount(delta.addedFindings().filteredFindings().size(),
				delta.findingsInChangedCode().filteredFindings().size(),
				delta.removedFindings().filteredFindings().size());
	}

	/** Creates {@link FindingDeltaCount} from the instance {@link FindingChurnList} */
	public static FindingDeltaCount create(FindingChurnList findingChurnList) {
		// This uses the churn list's raw sizes, with no filtering.
		return new FindingDeltaCount(findingChurnList.getAddedFindings().size(),
				findingChurnList.getFindingsInChangedCode().size(),
				findingChurnList.getRemovedFindings().size());
	}

	/**
	 * Number of added findings.
	 */
	@Override
	@JsonProperty
	public int addedFindings() {
		return addedFindings;
	}


	/**
	 * Number of findings where the finding did not change, but the underlying code did.
	 */
	@Override
	@JsonProperty
	public int findingsInChangedCode() {
		return findingsInChangedCode;
	}


	/**
	 * Number of removed findings.
	 */
	@Override
	@JsonProperty
	public int removedFindings() {
		return removedFindings;
	}
}
