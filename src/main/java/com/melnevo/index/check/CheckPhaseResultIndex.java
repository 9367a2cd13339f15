package com.melnevo.index.check;

import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for the Check Phase extracted values.
 */
@Index(name = CheckPhaseResultIndex.NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class CheckPhaseResultIndex extends CheckResultIndexBase implements IProjectIndex {

	public CheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/**
	 * The index name. Shall match the annotation {@link Index#name()}.
	 */
	public static final String NAME = "check-phase-results";

	/** Remove all data saved for a given check phase and list of uniform paths. */
	public void remove(List<String> uniformPaths,
			List<? extends Class<?>> phases) throws StorageException {
		// One key is built per phase and path, so 2 phases and 3 paths give 6 keys. Phase names
		// use the simple class name, the same form that storeValues and the cached lookup use.
		List<String> keys = new ArrayList<String>();
		for (Class<?> phase : phases) {
			String phaseName = phase.getSimpleName();
			for (String uniformPath : uniformPaths) {
				keys.add(makeKey(phaseName, uniformPath));
			}
		}

		store.removeWithStrings(keys);
	}

	/**
	 * Store the extracted values in the index. All existing values per file and check phase are replaced
	 * by this new value list. Each {@link Class} has for each uniform path the list of extracted values.
	 */
	public void storeValues(
			Map<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> extractedValues)
			throws StorageException {
		// Each phase and path pair becomes exactly one entry, so its whole value list is written
		// at once and replaces what was stored before. An empty list is still stored, as a count
		// of zero.
		PairList<String, byte[]> keysValues = new PairList<String, byte[]>();
		for (Map.Entry<Class<? extends IGlobalExtractionPhase<?, ?>>, PairList<String, List<? extends IExtractedValue<?>>>> entry : extractedValues
				.entrySet()) {
			String phaseName = entry.getKey().getSimpleName();
			for (Pair<String, List<? extends IExtractedValue<?>>> entry2 : entry.getValue()) {
				String uniformPath = entry2.getFirst();
				List<? extends IExtractedValue<?>> values = entry2.getSecond();
				keysValues.add(makeKey(phaseName, uniformPath),
						serializeValueList(values, IExtractedValue::getValue, IExtractedValue::getAdditionalInformation));
			}
		}
		store.putWithStrings(keysValues);
	}

	/**
	 * Get the raw extracted values of the given phase for the given paths directly from the index.
	 */
	public List<RawExtractedValue<?>> getRawValues(String phase, List<String> paths) throws StorageException {
		// Results are matched to paths by position, so the key list must keep the order of the
		// paths.
		List<byte[]> values = store.getWithStrings(CollectionUtils.map(paths, (path) -> makeKey(phase, path)));
		List<RawExtractedValue<?>> result = new ArrayList<RawExtractedValue<?>>();
		for (int i = 0; i < paths.size(); i++) {
			String path = paths.get(i);
			// Skip paths without stored values
			if (values.get(i) != null) {
				// Every value of one entry gets the same path.
				result.addAll(deserializeValueList(values.get(i), path));
			}
		}
		return result;
	}

	/**
	 * @return All existing keys of this index. This includes the check phase name and the file location.
	 */
	public List<String> getAllKeys() throws StorageException {
		// Keys have the form phase#path, and splitKeys turns them back into phase and path pairs.
		return StorageUtils.listStringKeys(store);
	}

	@Override
	protected <D extends Serializable> RawExtractedValue<D> createRawExtractedValue(String pathOrValue,
			String firstString,
			D additionalInformation) {
		return new RawExtractedValue<>(pathOrValue, firstString, additionalInformation);
	}

	/**
	 * Returns the extracted values of the given phase for the given uniform path, using the cache of the
	 * base index.
	 */
	public <T extends IExtractedValue<D>, D extends Serializable> List<T> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String uniformPath) throws StorageException {
		return (List<T>) (List<?>) getValuesCachedInternal(phaseClass, uniformPath);
	}

}
