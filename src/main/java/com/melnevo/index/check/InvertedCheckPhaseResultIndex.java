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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index storing the values extracted by {@link IGlobalExtractionPhase}s, keyed by phase and plain value.
 * <p>
 * The stored values are serialized lists of {@link IExtractedValue}s.
 */
@Index(name = InvertedCheckPhaseResultIndex.NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED })
public class InvertedCheckPhaseResultIndex extends CheckResultIndexBase implements IProjectIndex {

	/** The index name. */
	public static final String NAME = "inv-check-phase-results";

	/** Constructor. */
	public InvertedCheckPhaseResultIndex(IStore store) {
		super(store);
	}

	/** Returns a value from the index. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public <T extends IExtractedValue<D>, D extends Serializable> List<T> getValuesCached(
			Class<? extends IGlobalExtractionPhase<?, ?>> phaseClass, String value) throws StorageException {
		// The cast is unchecked, so nothing verifies D at run time; the caller must ask for the
		// additional-information type that the phase actually stored.
		return (List) getValuesCachedInternal(phaseClass, value);
	}

	/**
	 * Returns the raw extracted values for the given plain values. Plain values without stored entry yield an empty
	 * list.
	 */
	public List<List<CheckResultIndexBase.RawExtractedValue<?>>> getRawValues(String phase, List<String> plainValues)
			throws StorageException {
		// One key is built per plain value. The loop below relies on the returned list matching
		// the key order, with a null entry for each missing key.
		List<byte[]> values = store
				.getWithStrings(CollectionUtils.map(plainValues, plain -> makeKey(phase, plain)));
		List<List<CheckResultIndexBase.RawExtractedValue<?>>> result = new ArrayList<>();
		for (int i = 0; i < plainValues.size(); i++) {
			String plainValue = plainValues.get(i);
			// A missing key gives an empty list instead of null, so the result has the same size
			// and order as plainValues.
			if (values.get(i) == null) {
				result.add(new ArrayList());
			} else {
				// The plain value comes from the key, not from the stored bytes, so it is passed
				// in when the list is deserialized.
				result.add(deserializeValueList(values.get(i), plainValue));
			}
		}
		return result;
	}

	/**
	 * Creates a {@link CheckResultIndexBase.RawExtractedValue} from the given strings and additional information.
	 * In this index the first string and the path or value are passed in swapped order.
	 */
	@Override
	protected <D extends Serializable> CheckResultIndexBase.RawExtractedValue<D> createRawExtractedValue(
			String pathOrValue, String firstString, D additionalInformation) {
		// The constructor takes the first string first, so the parameters are swapped here.
		// Passing them in declared order would mix up path and value.
		return new CheckResultIndexBase.RawExtractedValue<D>(firstString, pathOrValue, additionalInformation);
	}

	/**
	 * Inserts the extracted values for the given parameters into the database. The keys are built from the phase
	 * and the plain values, the values are serialized lists of {@link IExtractedValue}s.
	 */
	public void insertRawValues(String phase, Map<String, List<CheckResultIndexBase.RawExtractedValue<?>>> rawValuesListByPlainValue)
			throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (Map.Entry<String, List<CheckResultIndexBase.RawExtractedValue<?>>> entry : rawValuesListByPlainValue
				.entrySet()) {
			// Only the uniform path and the additional information are serialized per entry. The
			// plain value is already part of the key.
			keysValues.add(makeKey(phase, entry.getKey()),
					serializeValueList(entry.getValue(), CheckResultIndexBase.RawExtractedValue::getUniformPath,
							CheckResultIndexBase.RawExtractedValue::getAdditionalInformation));
		}
		// All entries are written in one batch.
		store.putWithStrings(keysValues);
	}

}
