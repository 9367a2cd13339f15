package com.melnevo.index.usage;

import com.melnevo.index.testgap.MethodLocation;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of how often each method was used (e.g. executed in production, as reported by usage
 * data). The keys are the {@link MethodLocation#toIndexKey() index keys} of the method locations,
 * so all methods of a file share the file's uniform path as key prefix.
 */
@Index(name = MethodUsageCountIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodUsageCountIndex extends LongIndex implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-usage-count";

	/** Constructor. */
	public MethodUsageCountIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the deltas to the usage counts of the methods. Methods whose count drops to zero or
	 * below are removed.
	 */
	public void addUsageCountDeltas(PairList<MethodLocation, Long> locationsAndDeltas) throws StorageException {
		PairList<String, Long> keysAndDeltas = new PairList<>();
		for (int i = 0; i < locationsAndDeltas.size(); i++) {
			keysAndDeltas.add(locationsAndDeltas.getFirst(i).toIndexKey(), locationsAndDeltas.getSecond(i));
		}
		setOrMergeValues(keysAndDeltas, Long::sum);

		List<String> keys = keysAndDeltas.extractFirstList();
		List<Long> values = getValues(keys);
		List<String> toRemove = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			Long value = values.get(i);
			if (value != null && value <= 0) {
				toRemove.add(keys.get(i));
			}
		}
		if (!toRemove.isEmpty()) {
			removeValues(toRemove);
		}
	}
}
