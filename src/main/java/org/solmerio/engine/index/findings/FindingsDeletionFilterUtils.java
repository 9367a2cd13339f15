package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.text.filter.base.Deletion;

/**
 * Utility class for deletion based filtering of findings as performed by
 * {@link FindingsSynchronizerBase} and friends.
 * <p>
 * For the usage modes see {@link FindingsSynchronizerBase#filterFindingsAndFillOffsets}.
 */
public class FindingsDeletionFilterUtils {

    /**
     * Filters a list of findings based on the deletions from the corresponding content element.
     */
    public static ArrayList<IndexFinding> filterFindings(List<IndexFinding> findings,
                                                         List<Deletion> filterDeletions, int elementLength) {

        // Empty input yields a new, modifiable list rather than the argument itself.
        if (findings.isEmpty()) {
            return new ArrayList<>(findings);
        }

        // The predicate returns true for findings to keep.
        Predicate<DetachedFinding> filter = createDeletionFilter(filterDeletions, elementLength);

        ArrayList<IndexFinding> result = new ArrayList<>();
        for (IndexFinding finding : findings) {
            if (filter.test(finding)) {
                result.add(finding);
            }
        }
        return result;
    }

    /** Creates a filter for findings based on deletions. */
    public static Predicate<DetachedFinding> createDeletionFilter(
            List<Deletion> filterDeletions, int elementLength) {

        if (filterDeletions == null || filterDeletions.isEmpty()) {
            return finding -> true;
        }

        // The whole-file check below looks only at the compacted list.
        List<Deletion> compactedDeletions = Deletion.compactDeletions(filterDeletions);

        // special case: if the whole file is covered with a single deletion, then all elements are filtered
        boolean fullFileCoveredByDeletion = (compactedDeletions.size() == 1)
                && (compactedDeletions.get(0).getStartOffset() == 0)
                && (compactedDeletions.get(0).getEndOffset() >= elementLength);
        // For example, a single deletion from 0 to 120 on a 100-character element drops every
        // finding, including findings without a text region location.
        if (fullFileCoveredByDeletion) {
            return finding -> false;
        }

        return finding -> !isFiltered(finding, compactedDeletions);
    }

    /** Checks if the given finding is covered by the provided deletions. */
    private static boolean isFiltered(DetachedFinding finding, List<Deletion> filterDeletions) {
        // Findings without a text region location are never removed by partial deletions.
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
