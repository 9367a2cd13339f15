package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.ExternalDependencyInfo;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index with external dependencies.
 */
@Index(name = ExternalDependencyIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED })
public class ExternalDependencyIndex extends PartitionedIndexBase<ExternalDependencyInfo> implements
		IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-dependencies";

	/** Constructor */
	public ExternalDependencyIndex(IStore store) {
		super(store);
	}

	/**
	 * Store (replace) the external dependencies of files in the given partition. This will replace existing entries, non-existing entries will be added.
	 */
	public void setDependencyInfos(String partition,
			PairList<String, ExternalDependencyInfo> newDependencyInfos) throws StorageException {
		setValues(partition, newDependencyInfos);
	}

	/**
	 * Get all dependencies that have been uploaded for the given files in the given partition.
	 */
	public List<ExternalDependencyInfo> getDependencyInfoForFiles(String partition,
			List<String> uniformPaths) throws StorageException {
		return getValues(partition, uniformPaths);
	}
	
	/**
	 * Gets all external dependencies for the provided files. The returned list contains all dependency values. The elements of the returned result are not null.
	 */
	public ListMap<String, ExternalDependencyInfo> getAllDependenciesForFiles(List<String> uniformPaths) throws StorageException{
		
		// Values are read from every partition, so one path may gather several infos, one per
		// partition that has an upload for it.
		Map<String, Map<String, ExternalDependencyInfo>> resultsByPartition = getValues(getPartitions(), uniformPaths);
		ListMap<String, ExternalDependencyInfo> result = new ListMap<>();
		for (String partition : resultsByPartition.keySet()) {
			for(Map.Entry<String, ExternalDependencyInfo> pathAndResult: resultsByPartition.get(partition).entrySet()){
				// Paths absent in a partition come back as null values and are skipped, keeping
				// the result free of nulls.
				if(pathAndResult.getValue() != null){
					result.add(pathAndResult.getKey(), pathAndResult.getValue());
				}
			}
		}
		return result;
	}

	/**
	 * Delete the external dependencies for the provided uniform paths in the given partition.
	 */
	public void removeDependencyInfos(String partition, Collection<String> uniformPaths)
			throws StorageException {
		// Keys are built per partition, so only entries in this partition are removed and other
		// partitions keep their uploads.
		store.removeWithStrings(makeKeys(partition, new ArrayList<String>(uniformPaths)));
	}
}
