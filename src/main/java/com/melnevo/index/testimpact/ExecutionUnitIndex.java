package com.melnevo.index.testimpact;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Holds information about test-execution units. An execution units represents a collection of code elements (i.e.
 * functions, methods, files, etc.) that were executed by a test, therefore helping to answer the question: What gets
 * called by what tests?
 */
@Index(name = ExecutionUnitIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BRANCHED})
public class ExecutionUnitIndex extends PartitionedIndexBase<ExecutionUnit> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "execution-unit";

	/** Constructor. */
	public ExecutionUnitIndex(IStore store) {
		super(store);
	}

	/** Returns the execution unit for the given partition and uniform path. */
	public ExecutionUnit getExecutionUnit(String partition, UniformPath uniformPath) throws StorageException {
		return getValue(partition, uniformPath);
	}

	/** Looks up multiple test-execution units and returns them in the same order as they were queried. */
	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> uniformPaths) throws StorageException {
		// The result list lines up by position with the queried list, which callers pair element
		// by element.
		return getValues(uniformPaths);
	}

	/**
	 * Looks up multiple test-execution units in all partitions in the index and returns them as an unordered list.
	 */
	public List<ExecutionUnit> getExecutionUnitsForAllPartitions(List<String> executionUnitUniformPath)
			throws StorageException {
		// Looks the paths up in every partition of the index at once; the outer map is keyed by
		// partition and the inner map by path.
		Map<String, Map<String, ExecutionUnit>> executionUnitMap = getValues(getPartitions(), executionUnitUniformPath);
		// Collecting into a set drops units that compare equal across partitions, so the result
		// may be shorter than the number of partition hits.
		Set<ExecutionUnit> executionUnits = new HashSet<>();
		executionUnitMap.values().forEach(map -> executionUnits.addAll(map.values()));
		// The set gives no iteration order, so callers must not rely on the order of the returned
		// list.
		return executionUnits.stream().toList();
	}

	/**
	 * Changes the execution units in this index by the given partition/uniform path/value triples.
	 */
	public void setExecutionUnits(Map<String, Map<String, ExecutionUnit>> executionUnitsByPartition)
			throws StorageException {
		setValues(executionUnitsByPartition);
	}

	/**
	 * Changes the execution units in this index by the given uniform path/value pairs.
	 */
	public void setExecutionUnits(PairList<PartitionAndPath, ExecutionUnit> uniformPathsAndValues)
			throws StorageException {
		// Takes pairs instead of the nested map for callers that already have partition and path
		// bundled, such as the merge step.
		setValues(uniformPathsAndValues);
	}

	/** Removes multiple execution units from the index. */
	public void removeExecutionUnits(Collection<PartitionAndPath> deletedExecutionUnits)
			throws StorageException {
		for (Map.Entry<String, List<String>> entry : deletedExecutionUnits.stream()
				.collect(Collectors.groupingBy(PartitionAndPath::getPartition,
						Collectors.mapping(PartitionAndPath::getUniformPath, Collectors.toList())))
				.entrySet()) {
			removeValues(entry.getKey(), entry.getValue());
		}
	}
}
