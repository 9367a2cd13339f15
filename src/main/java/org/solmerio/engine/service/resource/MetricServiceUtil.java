package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Utility class for metric-related services.
 */
public class MetricServiceUtil {

    /** Filter out all incomplete entries from the given list. */
    private static List<MetricDirectoryEntry> filterIncompleteEntries(List<MetricDirectoryEntry> entries,
            ILogger logger) {
        List<MetricDirectoryEntry> result = new ArrayList<>();
        // Only the first incomplete entry is logged, so a list with many incomplete entries gives
        // one error line. With a null logger nothing is logged, but incomplete entries are still
        // dropped.
        boolean missingEntryWasLogged = false;
        for (MetricDirectoryEntry entry : entries) {
            if (entry.isIncomplete()) {
                if (!missingEntryWasLogged && logger != null) {
                    logger.error("Encountered incomplete entry: " + entry.getUniformPath());
                    missingEntryWasLogged = true;
                }
            } else {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * Extract all leaf entries from the given list, filtering out all incomplete
     * entries.
     */
    public static List<MetricDirectoryEntry> extractCompleteLeaves(List<MetricDirectoryEntry> entries,
            ILogger logger) {
        // Incomplete leaves are dropped, so the result can be shorter than extractLeaves on the
        // same input. Input order is kept.
        List<MetricDirectoryEntry> leaves = extractLeaves(entries);
        return filterIncompleteEntries(leaves, logger);
    }

    /**
     * Extract all leaf entries from the given list, ignoring
     * {@link MetricDirectoryEntry#isIncomplete()}.
     */
    public static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			// A leaf is any entry without children. Returns an empty list for an empty input.
			if (!entry.hasChildren()) {
				leaves.add(entry);
			}
		}
		return leaves;
	}
}
