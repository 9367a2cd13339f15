package com.melnevo.index.testgap.abap;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionIndexBase;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Stores explicit INCLUDE relations between ABAP files:
 * <ul>
 *     <li>Inbounds: Who is my parent? (who contains ME)</li>
 *     <li>Outbounds: Who is my child? (which files do I contain)</li>
 * </ul>
 * Example: ZMY_REPORT contains ZMY_INCLUDE1 and ZMY_INCLUDE2<br/>
 * then ZMY_REPORT is the single inbound of ZMY_INCLUDE1 and ZMY_INCLUDE2<br/>
 * and outbounds of ZMY_REPORT are ZMY_INCLUDE1 and ZMY_INCLUDE2
 */
@Index(name = "abap-includes", options = {
		EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED
})
public class AbapIncludeIndex implements IProjectIndex {
	// Each stored value is one set of paths, keyed by a direction prefix plus the uniform path, so
	// a file owns one inbound entry and one outbound entry.
	private final ValueIndex<HashSet<String>> delegate;

	public AbapIncludeIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Directly removes including and included relations including uniform paths in the keys.
	 */
	public void removeIncludes(List<String> sourceUniformPaths) throws StorageException {
		// Both neighbour lists are read before the own keys are dropped at the end, because they
		// are needed to find the back references held by other files' entries.
		List<? extends Set<String>> allInbounds = getInbounds(sourceUniformPaths);
		for (int i = 0; i < allInbounds.size(); i++) {
			Set<String> inbounds = allInbounds.get(i);
			for (String removed : inbounds) {
				// A parent's outbound set drops this file; a set that becomes empty is deleted
				// rather than kept as an empty value.
				removeFromValueSet(makeKey(IncludeDirectionRelation.OUTBOUND, removed), sourceUniformPaths.get(i));
			}
		}
		List<? extends Set<String>> allOutbounds = getOutbounds(sourceUniformPaths);
		for (int i = 0; i < allOutbounds.size(); i++) {
			Set<String> outbounds = allOutbounds.get(i);
			for (String removed : outbounds) {
				removeFromValueSet(makeKey(IncludeDirectionRelation.INBOUND, removed), sourceUniformPaths.get(i));
			}
		}

		// The lists returned by getInbounds and getOutbounds line up by index with
		// sourceUniformPaths, which is what lets the loops above pair them with get(i).
		delegate.removeValues(makeKeys(IncludeDirectionRelation.INBOUND, sourceUniformPaths));
		delegate.removeValues(makeKeys(IncludeDirectionRelation.OUTBOUND, sourceUniformPaths));
	}

	/** Directly stores including and included relations including uniform paths in the keys */
	public void storeIncludes(String source, Set<String> targets) throws StorageException {
		// Only the outbound entry is replaced wholesale; the inbound entries of the targets are
		// patched by difference, so targets kept from the old set are never touched. Example: old
		// {A,B}, new {B,C} removes this file from A and adds it to C.
		Set<String> oldTargets = replace(makeKey(IncludeDirectionRelation.OUTBOUND, source), targets);
		// An empty targets set deletes the outbound key, and every old target then loses its
		// inbound reference.
		for (String removed : CollectionUtils.differenceSet(oldTargets, targets)) {
			removeFromValueSet(makeKey(IncludeDirectionRelation.INBOUND, removed), source);
		}
		for (String added : CollectionUtils.differenceSet(targets, oldTargets)) {
			addToValueSet(makeKey(IncludeDirectionRelation.INBOUND, added), source);
		}
	}

	/** Returns a map that maps each file in the given paths to its inbounds recursively */
	public SetMap<String, String> getInboundsTransitive(List<String> uniformPaths) throws StorageException {
		return getTransitive(uniformPaths, IncludeDirectionRelation.INBOUND);
	}

	/** Returns a map that maps each file in the given paths to its outbounds recursively */
	public SetMap<String, String> getOutboundsTransitive(List<String> uniformPaths) throws StorageException {
		return getTransitive(uniformPaths, IncludeDirectionRelation.OUTBOUND);
	}

	private SetMap<String, String> getTransitive(List<String> uniformPaths, IncludeDirectionRelation outboundOrInbound)
			throws StorageException {
		SetMap<String, String> result = new SetMap<>();
		for (String uniformPath : uniformPaths) {
			Set<String> transitive = getTransitive(uniformPath, outboundOrInbound);
			result.addAll(uniformPath, transitive);
		}
		return result;
	}

	/**
	 * Returns the transitive includes in the given direction for a single path. Does not include the given uniformPath
	 * in the transitives.
	 */
	private Set<String> getTransitive(String uniformPath, IncludeDirectionRelation direction)
			throws StorageException {
		// A path is marked as seen only when it is popped, so a shared descendant may be pushed
		// more than once before it is first expanded, and it is then expanded again. Cycles still
		// end because everything popped stays in seen.
		Set<String> seen = new HashSet<>();
		Set<String> result = new HashSet<>();
		Stack<String> workList = new Stack<>();
		// The start path is never added to result directly, but it does end up there when a cycle
		// leads back to it.
		workList.push(uniformPath);
		while (!workList.isEmpty()) {
			String currentPath = workList.pop();
			seen.add(currentPath);
			Set<String> includers = getIncludesOrEmptySet(makeKey(direction, currentPath));
			result.addAll(includers);
			workList.addAll(CollectionUtils.differenceSet(includers, seen));
		}
		return result;
	}

	private enum IncludeDirectionRelation {
		/**
		 * The one-letter prefixes keep the inbound and outbound keys of the same path apart in the
		 * one store.
		 */
		INBOUND("i"), OUTBOUND("o");

		private final String keyPrefix;

		IncludeDirectionRelation(String keyPrefix) {
			this.keyPrefix = keyPrefix;
		}
	}

	private static String makeKey(IncludeDirectionRelation direction, String currentPath) {
		return PartitionIndexBase.makeKey(direction.keyPrefix, currentPath);
	}

	public List<? extends Set<String>> getOutbounds(List<String> files)
			throws StorageException {
		return getIncludesOrEmptySets(makeKeys(IncludeDirectionRelation.OUTBOUND, files));
	}

	public List<? extends Set<String>> getInbounds(List<String> files)
			throws StorageException {
		return getIncludesOrEmptySets(makeKeys(IncludeDirectionRelation.INBOUND, files));
	}

	private static List<String> makeKeys(IncludeDirectionRelation inboundOrOutbound, List<String> paths) {
		return CollectionUtils.map(paths, source -> makeKey(inboundOrOutbound, source));
	}

	private void addToValueSet(String key, String value) throws StorageException {
		HashSet<String> set = getIncludesOrEmptySet(key);
		set.add(value);
		delegate.setValue(key, set);
	}

	private void removeFromValueSet(String key, String value) throws StorageException {
		// This works on the stored set directly and writes it back. A missing key means there is
		// nothing to remove, so no empty entry is created.
		HashSet<String> values = delegate.getValue(key);
		if (values == null) {
			return;
		}
		values.remove(value);
		if (values.isEmpty()) {
			delegate.removeValue(key);
		} else {
			delegate.setValue(key, values);
		}
	}

	/** Replaces old value with given value and returns the old value before the replacement. */
	private Set<String> replace(String key, Set<String> values) throws StorageException {
		HashSet<String> oldValues = getIncludesOrEmptySet(key);
		if (values.isEmpty()) {
			delegate.removeValue(key);
		} else {
			// A copy is stored so that later changes to the caller's set do not affect the value
			// handed to the index.
			delegate.setValue(key, new HashSet<>(values));
		}
		return oldValues;
	}

	private HashSet<String> getIncludesOrEmptySet(String key) throws StorageException {
		return Optional.ofNullable(delegate.getValue(key)).orElseGet(HashSet::new);
	}

	public List<HashSet<String>> getIncludesOrEmptySets(List<String> keys) throws StorageException {
		// The result has one entry per key in the same order, with missing keys turned into fresh
		// empty sets, so callers can index it in parallel with their input.
		return delegate.getValues(keys).stream().map(value -> value == null ? new HashSet<String>() : value).toList();
	}

	/** Returns all stored Includes. */
	public PairList<String, HashSet<String>> getAllIncludes() throws StorageException {
		return delegate.getAllEntries();
	}
}
