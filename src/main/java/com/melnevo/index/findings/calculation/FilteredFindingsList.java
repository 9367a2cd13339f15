package com.melnevo.index.findings.calculation;

import com.melnevo.index.tracking.ExtendedTrackedFinding;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.FindingsSummaryInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * @param filteredFindingsWithoutCategoryFilter The findings that passed all filters <b>but</b> the category filters
 *                                              (We need this for correctly calculating missing categories)
 * @param excludedFindingsCount                 Number of findings that were excluded because of the finding filters
 *                                              (see {@link BasicFindingsFilterSettings})
 * @param filteredFindings                      The findings to display
 */
public record FilteredFindingsList(List<ExtendedTrackedFinding> filteredFindingsWithoutCategoryFilter,
								   ExcludedFindingsCount excludedFindingsCount,
								   List<ExtendedTrackedFinding> filteredFindings) {

	/**
	 * Shared immutable instance; both lists reject modification.
	 */
	public static final FilteredFindingsList EMPTY =
			new FilteredFindingsList(Collections.emptyList(), ExcludedFindingsCount.EMPTY, Collections.emptyList());

	public FindingsSummaryInfo calculateFindingsSummaryInfo(FindingsCalculationInfo calculationInfo)
			throws StorageException {
		// By default, categories and rules that have no findings are left out of the summary.
		return calculateFindingsSummaryInfo(calculationInfo, false, false);
	}


	public FindingsSummaryInfo calculateFindingsSummaryInfo(FindingsCalculationInfo calculationInfo,
															boolean reportCategoriesWithoutFindings,
															boolean reportRulesWithoutFindings)
			throws StorageException {
		// The list without the category filter is summarized so that every category can be
		// counted, including the ones the filter hides.
		return FindingsSummaryCalculator
				.createFindingsSummary(filteredFindingsWithoutCategoryFilter(), reportCategoriesWithoutFindings, reportRulesWithoutFindings,
						calculationInfo);
	}

	/**
	 * Merges multiple instances of {@link FilteredFindingsList} into a single one.
	 *
	 * @param lists The lists to merge
	 * @return A single instance of {@link FilteredFindingsList} that combines all findings, excluded findings count,
	 * and filtered findings from the input lists.
	 */
	public static FilteredFindingsList merge(FilteredFindingsList... lists) {
		// With no arguments the result is EMPTY-like, and the lists are concatenated in argument
		// order.
		ExcludedFindingsCount mergedExcludedFindingsCount = Arrays.stream(lists)
				.map(FilteredFindingsList::excludedFindingsCount)
				.reduce(ExcludedFindingsCount::merge)
				.orElse(ExcludedFindingsCount.EMPTY);

		// The merged lists are unmodifiable, as with Stream.toList, and they keep duplicates when
		// the same finding appears in several inputs.
		List<ExtendedTrackedFinding> mergedFilteredFindingsWithoutCategoryFilter = Arrays.stream(lists)
				.flatMap(list -> list.filteredFindingsWithoutCategoryFilter.stream())
				.toList();

		List<ExtendedTrackedFinding> mergedFilteredFindings = Arrays.stream(lists)
				.flatMap(list -> list.filteredFindings.stream())
				.toList();

		return new FilteredFindingsList(
				mergedFilteredFindingsWithoutCategoryFilter,
				mergedExcludedFindingsCount,
				mergedFilteredFindings
		);
	}

}
