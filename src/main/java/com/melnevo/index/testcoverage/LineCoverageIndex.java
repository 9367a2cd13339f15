package com.melnevo.index.testcoverage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Index for the coverage for each element. */
@Index(name = LineCoverageIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class LineCoverageIndex extends CoverageIndexBase<LineCoverageInfo> {

	/** The name used to denote the index. */
	public static final String INDEX_NAME = "line-coverage";

	/** Index constructor called by introspection. */
	public LineCoverageIndex(IStore store) {
		super(store);
	}

	/** Returns the coverage infos stored under the given raw keys. */
	public Map<PartitionAndPath, LineCoverageInfo> getCoverageInfosRaw(List<String> rawKeys)
			throws StorageException {
		Map<PartitionAndPath, LineCoverageInfo> infos = new HashMap<>();
		// The store returns one entry per raw key in the same order, so index i pairs each key
		// with its data.
		List<byte[]> serializedData = store.getWithStrings(rawKeys);
		for (int i = 0; i < rawKeys.size(); i ++) {
			LineCoverageInfo info = (LineCoverageInfo) StorageUtils.deserialize(serializedData.get(i));
			// Keys with no stored data deserialize to null and are left out of the map instead of
			// being added as null values.
			if (info != null) {
				String rawKey = rawKeys.get(i);
				infos.put(convertKeyToPartitionAndPath(rawKey), info);
			}
		}
		return infos;
	}
}
