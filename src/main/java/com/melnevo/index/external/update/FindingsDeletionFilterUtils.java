package com.melnevo.index.external.update;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Utilities for filtering findings according to deletions.
 */
public class FindingsDeletionFilterUtils {

	/**
	 * Filters findings by the deletions from a content diff.
	 *
	 * @param originalFindings the original findings before a file change
	 * @param filterDeletions  the deletions from a content diff
	 * @param elementLength    the original content length
	 * @return filtered list of findings in remaining non deleted areas
	 */
	public static ArrayList<IndexFinding> filterFindings(List<IndexFinding> originalFindings,
			List<Deletion> filterDeletions, int elementLength) {

		if (originalFindings.isEmpty()) {
			// A copy is returned so callers can modify the result without touching the input list.
			return new ArrayList<>(originalFindings);
		}

		Predicate<DetachedFinding> filter = createDeletionFilter(filterDeletions, elementLength);

		ArrayList<IndexFinding> result = new ArrayList<>();
		for (IndexFinding finding : originalFindings) {
			if (filter.test(finding)) {
				result.add(finding);
			}
		}
		return result;
	}

	/**
	 * Creates a filter based on diff deletions.
	 */
	public static Predicate<DetachedFinding> createDeletionFilter(List<Deletion> filterDeletions, int elementLength) {
		if (filterDeletions == null || filterDeletions.isEmpty()) {
			return finding -> true;
		}

		// Compacting first lets a full-file deletion split into several adjacent pieces be
		// recognised as one.
		List<Deletion> compactedDeletions = Deletion.compactDeletions(filterDeletions);
		// An end offset at or beyond the content length counts as covering the whole file, so
		// every finding is dropped.
		boolean fullFileCoveredByDeletion = compactedDeletions.size() == 1
				&& compactedDeletions.get(0).getStartOffset() == 0
				&& compactedDeletions.get(0).getEndOffset() >= elementLength;

		if (fullFileCoveredByDeletion) {
			return finding -> false;
		}

		return finding -> !isFiltered(finding, compactedDeletions);
	}

	private static boolean isFiltered(DetachedFinding finding, List<Deletion> filterDeletions) {
		// Findings without a text region cannot lie inside a deletion and are always kept.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return false;
		}
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		for (Deletion deletion : filterDeletions) {
			if (deletion.covers(location)) {
				return true;
			}
		}
		return false;
	}

}
