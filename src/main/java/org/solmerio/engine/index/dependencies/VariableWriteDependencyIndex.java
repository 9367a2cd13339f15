package org.solmerio.engine.index.dependencies;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Maps variable names to all types, to which this variable possibly has
 * written. With this index, all types which are referenced by a variable write
 * dependency can be found.
 */
@Index(name = VariableWriteDependencyIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class VariableWriteDependencyIndex extends SerializationBasedValueIndexBase<TreeSet<String>>
		implements IProjectIndex {

	public static final String INDEX_NAME = "variable-write-dependencies";

	/**
	 * Constructor
	 */
	public VariableWriteDependencyIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds the given types to the variable writes of the given variable.
	 */
	public void addVariableWrites(String variableName,
			Collection<String> typesToAdd) throws StorageException {
		// Read-modify-write: new types are merged into the stored ones; the TreeSet drops
		// duplicates and keeps them sorted.
		TreeSet<String> types = getValue(variableName);
		if (types == null) {
			types = new TreeSet<String>();
		}
		types.addAll(typesToAdd);
		setValue(variableName, types);
	}
	
	/**
	 * Removes given list of strings from the index
	 */
	public void removeVariableWritesForTypes(List<String> typesToRemove) throws StorageException {
		PairList<String, TreeSet<String>> toBeReset = new PairList<String, TreeSet<String>>();
		for (Pair<String, TreeSet<String>> entry : getAllEntries()){
			@SuppressWarnings("unchecked")
			HashSet<String> toBeRemoved = CollectionUtils.intersectionSet(typesToRemove, entry.getSecond());
			if (toBeRemoved.isEmpty()){
				continue;
			}
			
			// The loaded set is changed in place and re-stored. An entry whose set becomes empty
			// stays in the index with an empty set.
			entry.getSecond().removeAll(toBeRemoved);
			toBeReset.add(entry.getFirst(), entry.getSecond());
		}
		
		// All changed entries are written in one batch after the scan.
		setValues(toBeReset);
	}
	
}
