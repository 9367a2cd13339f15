package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Tree map builder that shows the changes in the selected time span, coloring added, edited and deleted entries
 * differently.
 */
public class ChangeTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	private final Map<String, Integer> changeValues;
	private final MetricDirectoryIndex metricDirectoryIndexAtStartCommit;
	/**
	 * Recomputed on every getEntriesFor call and read by determineColor, so getEntriesFor must run
	 * before any color is determined.
	 */
	private Set<String> deletedPaths;
	private Set<String> addedPaths;

	private static final Color ADDED_COLOR = Color.GREEN;
	private static final Color EDITED_COLOR = Color.BLUE;
	private static final Color DELETED_COLOR = Color.RED;

	/**
	 * Edited entries use EDITED_COLOR as both colors passed to the base class; added and deleted
	 * entries get their own colors in determineColor.
	 */
	public ChangeTreeMapBuilder(MetricDirectoryIndex metricDirectoryIndexAtStartCommit,
			MetricDirectoryIndex metricDirectoryIndexAtEndCommit, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, ILogger logger, Map<String, Integer> changeValues) {
		super(null, null,
				metricDirectoryIndexAtEndCommit,
				metricDirectorySchema,
				areaMetricIndex,
				EDITED_COLOR, EDITED_COLOR, logger);
		this.changeValues = changeValues;
		this.metricDirectoryIndexAtStartCommit = metricDirectoryIndexAtStartCommit;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) {
		// Values are supplied by the caller and ignore the path prefix.
		return changeValues;
	}

	/**
	 * We need to override this method because we can't just get all the data from a single {@link MetricDirectoryIndex},
	 * but need to get all the data from two indexes and merge the result, as this class supports deleted elements that
	 * were present at the start commit but no longer exist at the end commit. We also need to compute which elements
	 * were deleted or added in the period, so that we can assign them a unique color.
	 */
	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath)
			throws StorageException, TreeMapBuilderException {
		Map<String, MetricDirectoryEntry> startEntries = getEntryMap(uniformPath, metricDirectoryIndexAtStartCommit);
		Map<String, MetricDirectoryEntry> endEntries = getEntryMap(uniformPath, metricDirectoryIndex);

		Map<String, MetricDirectoryEntry> mergedEntries = new HashMap<>(endEntries);
		startEntries.forEach((path, entry) -> {
			// On a path present in both indexes the end-commit entry wins; start entries only fill
			// in paths that no longer exist at the end.
			mergedEntries.merge(path, entry, (endEntry, startEntry) -> endEntry);
		});

		// Deleted means present at the start commit but absent at the end; added is the reverse. A
		// path in both sets is neither and gets the edited color.
		deletedPaths = CollectionUtils.differenceSet(startEntries.keySet(), new Collection[] { endEntries.keySet() });
		addedPaths = CollectionUtils.differenceSet(endEntries.keySet(), new Collection[] { startEntries.keySet() });
		return createArtificialEntries(new ArrayList<>(mergedEntries.values()));
	}

	/**
	 * Returns the entries below the given path prefix in the given index, keyed by their uniform path.
	 */
	private static Map<String, MetricDirectoryEntry> getEntryMap(String pathPrefix, MetricDirectoryIndex index)
			throws StorageException, TreeMapBuilderException {
		PairList<String, MetricDirectoryEntry> result = getEntriesFor(pathPrefix, index);

		Map<String, MetricDirectoryEntry> entryMap = new HashMap<>();
		// If a path occurs twice in the index result, the later entry replaces the earlier one.
		for (int i = 0; i < result.size(); i++) {
			String uniformPath = result.getFirst(i);
			entryMap.put(uniformPath, result.getSecond(i));
		}

		return entryMap;
	}

	@Override
	protected Color determineColor(MetricDirectoryEntry entry) {
		if (deletedPaths.contains(entry.getUniformPath())) {
			return DELETED_COLOR;
		} else if (addedPaths.contains(entry.getUniformPath())) {
			return ADDED_COLOR;
		} else {
			return super.determineColor(entry);
		}
	}
}
