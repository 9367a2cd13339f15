package com.melnevo.index.check;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.check.CheckResultIndexBase.RawExtractedValue;

/**
 * Inverts the check phase results and stores the result in the inverted phase results index. During persisting, the
 * processor gets the current and previous persisted phase-values and the delta for each phase and for each phase
 * calculates the inverted values. The logic retrieves only the old (hence raw) inverted values for modified or deleted
 * paths from the inverted phase values index and replaces them with the current values.
 */
@ASolmeRioProcessor
public class CheckPhaseInverter extends CheckProcessorBase {

	/** Number of keys loaded from the index per invocation. */
	private static final int BATCH_SIZE = 500;

	/** The currently persisted phase results. */
	private CheckPhaseResultIndex currentResultIndex;

	/** The previously persisted phase results. */
	private CheckPhaseResultIndex previousResultIndex;

	/** The delta w.r.t. the previous phase results. */
	private KeyDelta resultDelta;

	/** The access to the RW version of the inverted phase results index. */
	@ASolmeRioFieldParameter(parameter = "inv-check-phase-results", attribute = "rw-index")
	public InvertedCheckPhaseResultIndex invertedResultIndex;

	/**
	 * Stores the current and previous read-only phase results indexes and the delta between them.
	 */
	@ASolmeRioParameter(name = "check-phase-results", minOccurrences = 1, maxOccurrences = 1)
	public void addPhaseClassName(
			@ASolmeRioAttribute(name = "r-index") CheckPhaseResultIndex currentResultIndex,
			@ASolmeRioAttribute(name = "r-prev-index") CheckPhaseResultIndex previousResultIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		this.currentResultIndex = currentResultIndex;
		this.previousResultIndex = previousResultIndex;
		this.resultDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		ListMap<String, String> phaseToChangedPaths = CheckResultIndexBase
				.splitKeys(resultDelta.getAddedOrChangedKeysAsStrings());
		// Deleted keys are merged with changed ones because both require removing their old
		// entries from the inverted index.
		phaseToChangedPaths.addAll(CheckResultIndexBase.splitKeys(resultDelta.getDeletedKeysAsStrings()));

		for (String phase : phaseToChangedPaths.getKeys()) {
			List<String> changedPaths = phaseToChangedPaths.getCollection(phase);
			// Paths are processed in slices of at most BATCH_SIZE, e.g. 1200 paths give batches of
			// 500, 500 and 200.
			for (int i = 0; i < changedPaths.size(); i += BATCH_SIZE) {
				processBatch(phase, changedPaths.subList(i, Math.min(i + BATCH_SIZE, changedPaths.size())));
			}
		}
		return null;
	}

	/**
	 * Processes a batch of paths.
	 *
	 * @param phase
	 *            The class name of the phase that this processing is for.
	 * @param paths
	 *            The paths to process.
	 * @throws StorageException
	 *             Access to any index failed.
	 */
	private void processBatch(String phase, List<String> paths) throws StorageException {
		// The set of 'plain' values (without their paths) that are relevant in this batch:
		// All inverse values of this path before the change - we need to remove them from the
		// resulting inverted index - and all inverse values of this path after the change
		// - we want to add them to the resulting inverted index.
		// For reading the inverse values, we don't need the path, so we only store the values in values.
		List<RawExtractedValue<?>> oldWrappedValues = previousResultIndex.getRawValues(phase, paths);
		List<RawExtractedValue<?>> newWrappedValues = currentResultIndex.getRawValues(phase, paths);
		Set<String> values = new HashSet<>();
		values.addAll(CollectionUtils.map(oldWrappedValues, RawExtractedValue::getValue));
		values.addAll(CollectionUtils.map(newWrappedValues, RawExtractedValue::getValue));

		// Adding a fixed order to be sure that we can easily reconstruct the plainValues from the
		// returned inverted values which are sorted according to the order of the request.
		List<String> plainValuesList = new ArrayList<>(values);

		// The result lists correspond by position to plainValuesList, which is why that list must
		// not be changed in between.
		List<List<RawExtractedValue<?>>> rawValuesLists = invertedResultIndex.getRawValues(phase, plainValuesList);

		// The 'raw' input of the inverted data gives access to the uniform path that should be removed.
		Set<String> pathSet = new HashSet<>(paths);
		Map<String, List<RawExtractedValue<?>>> rawValuesListByPlainValue = new HashMap<>();

		// Transformation of the input list to simplify processing. Remove all entries for the paths that we need anyways.
		for (int i = 0; i < plainValuesList.size(); i++) {
			// A copy is made since the index result may be null or shared, and entries are removed
			// from it next.
			List<RawExtractedValue<?>> rawValuesList = new ArrayList<>(CollectionUtils.emptyIfNull(rawValuesLists.get(i)));
			rawValuesListByPlainValue.put(plainValuesList.get(i), rawValuesList);
			// All old entries of the batch paths are dropped, so stale values of changed or
			// deleted paths vanish even if their value is unchanged.
			rawValuesList.removeIf(rawValue -> pathSet.contains(rawValue.getUniformPath()));
		}

		// Add all new values. (The old ones were already removed.)
		for (RawExtractedValue<?> rawValue : newWrappedValues) {
			// The key always exists because every new value was added to the requested value set
			// above.
			rawValuesListByPlainValue.get(rawValue.getValue()).add(rawValue);
		}

		// Every touched value is written back, including ones whose list is now empty after
		// removals.
		invertedResultIndex.insertRawValues(phase, rawValuesListByPlainValue);
	}
}
