package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This class is responsible for updating the values for change-related metrics,
 * which are last changed (which is simply the timestamp of the last commit) and
 * change count.
 */
public class ChangeMetricsSynchronizer {

	/** The name of the metrics partition storing values for last changed. */
	public static final String LAST_CHANGED_METRICS_INDEX_PARTITION = "last-changed";

	/** The name of the metrics partition storing values for change counts. */
	public static final String CHANGE_COUNT_METRICS_INDEX_PARTITION = "change-count";

	/** The current commit. */
	private final CommitDescriptor commit;

	/** The current metrics index. */
	private MetricsIndex metricsIndex;

	/** The metrics index in the previous commit. */
	private MetricsIndex previousMetricsIndex;

	/** The element history index. */
	private final ElementHistoryIndex elementHistoryIndex;

	/**
	 * A key delta object containing the added, changed and deleted keys.
	 */
	private final KeyDelta changes;

	/** The logger to log messages to. */
	private final ILogger logger;

	/** Constructor. */
	public ChangeMetricsSynchronizer(CommitDescriptor commit, MetricsIndex metricsIndex,
			MetricsIndex previousMetricsIndex, ElementHistoryIndex elementHistoryIndex, KeyDelta changes,
			ILogger logger) {
		this.commit = commit;
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
		this.elementHistoryIndex = elementHistoryIndex;
		this.changes = changes;
		this.logger = logger;
	}

	/** Perform synchronization. */
	public void synchronize() throws SolmeRioException {
		// Every added or changed key gets the commit timestamp as its last-changed value, whether
		// or not its content changed.
		PairList<String, Long> values = new PairList<>();
		for (String key : changes.getAddedOrChangedKeysAsStrings()) {
			values.add(key, commit.getTimestamp());
		}
		metricsIndex.setValues(values, LAST_CHANGED_METRICS_INDEX_PARTITION);

		// This must run before the deleted keys are removed, and it reads stored counts from
		// metricsIndex before overwriting them.
		updateChangeCount();

		// Deleted keys lose their values in both partitions, so no stale last-changed or
		// change-count values remain.
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(), LAST_CHANGED_METRICS_INDEX_PARTITION,
				CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/** Updates the change count values of the added or changed keys. */
	private void updateChangeCount() throws StorageException {
		PairList<String, String> partitionsAndPathes = new PairList<>();

		for (String key : changes.getAddedOrChangedKeysAsStrings()) {
			partitionsAndPathes.add(CHANGE_COUNT_METRICS_INDEX_PARTITION, key);
		}

		// The history entries, the old values and the paths are matched by list position, so all
		// three must follow the order of the added or changed keys.
		List<ElementHistoryEntry> historyEntries = elementHistoryIndex
				.getValues(changes.getAddedOrChangedKeysAsStrings());
		// These are read before setValues below, so an edited path with a stored count of 3 gets
		// 4.
		List<Object> oldMetricValues = metricsIndex.getValues(partitionsAndPathes);

		PairList<String, Double> newValues = computeChangeCountValues(partitionsAndPathes.extractSecondList(),
				historyEntries, oldMetricValues);

		metricsIndex.setValues(newValues, CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/**
	 * Computes values for change count. Paths without a history entry get a
	 * change count of 0.
	 * 
	 * @param uniformPaths
	 *            the uniform path of each entry to consider
	 * @param historyEntries
	 *            the latest modifications of each entry to consider
	 * @param oldChangeCounts
	 *            the current change count values as stored in the index
	 * @return values for change count
	 */
	private PairList<String, Double> computeChangeCountValues(List<String> uniformPaths,
			List<ElementHistoryEntry> historyEntries, List<Object> oldChangeCounts) throws AssertionError,
			StorageException {
		PairList<String, Double> newValues = new PairList<>();

		for (int i = 0; i < uniformPaths.size(); i++) {
			double changeCount = 0;

			ElementHistoryEntry historyEntry = historyEntries.get(i);

			if (historyEntry != null) {
				switch (historyEntry.getChangeType()) {
				case ORIGIN_CHANGE:
					// The count is taken over from the origin path in the previous commit's index
					// without adding one; an origin with no value yields 0.
					changeCount = getPreviousChangeCount(historyEntry.getOriginPath());
					break;
				case EDIT:
					// A missing stored value for an edit is logged, and the count falls back to 0
					// instead of failing.
					if (oldChangeCounts.get(i) != null) {
						changeCount = 1 + (Double) oldChangeCounts.get(i);
					} else {
						logger.error("Expecting metric value for edited path: " + uniformPaths.get(i));
					}
					break;
				case ADD:
					// Count stays at 0.
					break;
				case DELETE:
					// this branch should never be taken as we cannot receive
					// deletion entries for getValues().
					CCSMAssert.fail("Not expected to be called for deleted keys");
				default:
					CCSMAssert.fail("Unknown change type: " + historyEntry.getChangeType());
				}
			}
			newValues.add(uniformPaths.get(i), changeCount);
		}

		return newValues;
	}

	/** Returns the previous change count for the given key. */
	private int getPreviousChangeCount(String uniformPath) throws StorageException {
		Double previousValue = (Double) previousMetricsIndex.getValue(CHANGE_COUNT_METRICS_INDEX_PARTITION,
				uniformPath);
		if (previousValue != null) {
			// intValue truncates toward zero; the int is widened back to double by the caller.
			return previousValue.intValue();
		}
		return 0;
	}

}
