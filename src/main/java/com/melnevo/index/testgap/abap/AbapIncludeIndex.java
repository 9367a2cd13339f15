package com.melnevo.index.testgap.abap;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Caches information about the include structure between ABAP files.
 *
 * The information is stored per file, and accessible both in its transitive and non-transitive closure.
 */
@Index(name = AbapIncludeIndex.INDEX_NAME, options = {EStorageOption.BRANCHED, EStorageOption.COMPRESSED})
public class AbapIncludeIndex extends SerializationBasedValueIndexBase<HashSet<String>> implements IProjectIndex {

	/** The name of the index, must match the annotation above. */
	public static final String INDEX_NAME = "abap-includes";

	/** Key prefix for the inbound includes of a given file. */
	public static final String DIRECTION_INBOUND = "i";
	/** Key prefix for the outbound includes of a given file. */
	public static final String DIRECTION_OUTBOUND = "o";

	/** Constructor */
	public AbapIncludeIndex(IStore store) {
		super(store);
	}

	/** Removes all inbound and outbound include information of the given file. */
	public void removeIncludes(String sourceUniformPath) throws StorageException {
		// Back references are removed first, while the inbound and outbound sets of this file can
		// still be read.
		for (String removed : getInbound(sourceUniformPath)) {
			this.removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, removed), sourceUniformPath);
		}
		for (String removed : getOutbound(sourceUniformPath)) {
			this.removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), sourceUniformPath);
		}
		this.removeValue(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, sourceUniformPath));
		this.removeValue(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, sourceUniformPath));
	}

	/**
	 * Stores new include information for the given source file.
	 * @param source the source file
	 * @param targets the target file paths this file includes
	 */
	public void storeIncludes(String source, Set<String> targets) throws StorageException {
		// replace returns the previous outbound set, so only the difference needs to change in the
		// inbound entries.
		Set<String> oldTargets = replace(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, source), targets);

		// Inbound entries are kept as the exact reverse of outbound entries: for example, old
		// {A,B} and new {B,C} remove this file from A and add it to C.
		for (String removed : CollectionUtils.differenceSet(oldTargets, targets)) {
			this.removeFromValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, removed), source);
		}
		for (String added : CollectionUtils.differenceSet(targets, oldTargets)) {
			this.addToValueSet(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, added), source);
		}
	}

	/** Returns the full transitive inbound include closure for the given file. */
	public Set<String> getInboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getInbound);
	}

	/** Returns the full transitive outbound include closure for the given file. */
	public Set<String> getOutboundTransitive(String uniformPath) throws StorageException {
		return getTransitive(uniformPath, this::getOutbound);
	}

	// Depth-first walk over the include graph; the seen set stops cycles, so each path is expanded
	// at most once. The start file appears in the result only if it lies on a cycle.
	private static Set<String> getTransitive(String uniformPath,
			CollectionUtils.FunctionWithException<String, Set<String>, StorageException> getter) throws StorageException {
		Set<String> seen = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> workList = new Stack<>();
		workList.push(uniformPath);
		while (!workList.isEmpty()) {
			String currentPath = workList.pop();
			seen.add(currentPath);
			Set<String> includers = getter.apply(currentPath);
			result.addAll(includers);
			// A path can be pushed twice before it is popped, which costs an extra lookup but does
			// not change the result.
			workList.addAll(CollectionUtils.differenceSet(includers, seen));
		}
		return result;
	}

	/** Returns the include targets in the given file. */
	private Set<String> getOutbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_OUTBOUND, file));
	}

	/** Returns all files referencing the given target file. */
	private Set<String> getInbound(String file) throws StorageException {
		return getNullSafe(PartitionedIndexBase.makeKey(DIRECTION_INBOUND, file));
	}

	/** Adds the given value to the value set under the given key. */
	private void addToValueSet(String key, String value) throws StorageException {
		HashSet<String> set = getNullSafe(key);
		set.add(value);
		this.setValue(key, set);
	}

	/** Removes the given value from the value set under the given key. */
	private void removeFromValueSet(String key, String value) throws StorageException {
		HashSet<String> values = this.getValue(key);
		if (values == null) {
			return;
		}
		values.remove(value);
		// An empty set is removed instead of stored, so a missing key and an empty set mean the
		// same thing.
		if (values.isEmpty()) {
			this.removeValue(key);
		} else {
			this.setValue(key, values);
		}
	}

	/** Replaces any value under the given key and returns any old stored value. */
	private Set<String> replace(String key, Set<String> values) throws StorageException {
		HashSet<String> oldValues = getNullSafe(key);
		if (values.isEmpty()) {
			removeValue(key);
		} else {
			// A copy is stored so that later changes to the caller's set do not reach the stored
			// value.
			setValue(key, new HashSet<>(values));
		}
		return oldValues;
	}

	/** Returns an empty set instead of null if there is no value for the key. */
	private HashSet<String> getNullSafe(String key) throws StorageException {
		// The set returned is changed in place by the callers before they write it back.
		return Optional.ofNullable(this.<HashSet<String>> getValue(key)).orElseGet(HashSet::new);
	}

}
