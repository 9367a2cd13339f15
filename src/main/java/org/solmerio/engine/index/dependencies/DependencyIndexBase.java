package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.SerializationBasedValueProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for the Dependency indices. The index maps from a key to a list of keys
 * (dependencies).
 */
public abstract class DependencyIndexBase
		extends SerializationBasedValueProjectIndexWithDynamicNameBase<ArrayList<String>> {

	/** Constructor. */
	protected DependencyIndexBase(IStore store) {
		super(store);
	}

	/**
	 * Updates the inverse dependency index. This has to be called after the index with
	 * dependencies (i.e. forward dependencies) was updated.
	 * 
	 * @param inverseDependencyIndex
	 *            The inverse dependency index to update.
	 * @param dependencyValues
	 *            The dependency values as pairs of keys and values which are added to
	 *            the forward index.
	 */
	public static void updateInverseDependencies(DependencyIndexBase inverseDependencyIndex,
			PairList<String, ArrayList<String>> dependencyValues) throws StorageException {

		// Only keys whose stored list actually changes end up in values, to limit writes.
		PairList<String, ArrayList<String>> values = new PairList<>();
		Map<String, ArrayList<String>> inverseDependencies = invertDependencies(dependencyValues.extractFirstList(),
				dependencyValues.extractSecondList());

		// The keys are copied into a list so getValues results line up with them by position.
		List<String> keys = new ArrayList<>(inverseDependencies.keySet());
		List<ArrayList<String>> oldValues = inverseDependencyIndex.getValues(keys);

		for (int i = 0; i < keys.size(); ++i) {
			String key = keys.get(i);
			ArrayList<String> dependencyDelta = inverseDependencies.get(key);
			// Existing entries are merged as a set union, so this only ever adds inverse edges;
			// removal is done by removeInverseDependencies.
			if (oldValues.get(i) != null) {
				Set<String> newValues = new HashSet<>();
				newValues.addAll(oldValues.get(i));
				// addAll returns false when nothing new was added, and in that case the entry is
				// not rewritten.
				if (newValues.addAll(dependencyDelta)) {
					values.add(key, new ArrayList<>(CollectionUtils.sort(newValues)));
				}
			} else {
				// New entries are sorted in place, matching the sorted order of merged entries.
				Collections.sort(dependencyDelta);
				values.add(key, dependencyDelta);
			}
		}
		inverseDependencyIndex.setValues(values);
	}

	/**
	 * Inverts the dependencies represented by the passed collection of keys and values.
	 * This works as follows:
	 * 
	 * <pre>
	 * Entry(e, [b, d, c]) -> Entry(b, [e]), Entry(c, [e]), Entry(d, [e]).
	 * </pre>
	 */
	public static Map<String, ArrayList<String>> invertDependencies(List<String> uniformPaths,
			List<ArrayList<String>> dependencies) {
		Map<String, ArrayList<String>> result = new HashMap<>();

		// Collect all given uniform paths and all of their dependees.
		Set<String> uniformPathsDelta = new HashSet<>(uniformPaths);
		// Null dependency lists are skipped, so keys with no stored value contribute no edges.
		for (ArrayList<String> dependees : dependencies) {
			if (dependees != null) {
				uniformPathsDelta.addAll(dependees);
			}
		}

		// Initialize result map with empty lists.
		for (String uniformPath : uniformPathsDelta) {
			result.put(uniformPath, new ArrayList<>());
		}

		// Invert dependencies.
		for (int i = 0; i < dependencies.size(); i++) {
			// uniformPaths and dependencies must be parallel lists of equal length.
			String sourceUniformPath = uniformPaths.get(i);
			ArrayList<String> dependees = dependencies.get(i);
			if (dependees != null) {
				for (String dependee : dependees) {
					result.get(dependee).add(sourceUniformPath);
				}
			}
		}

		return result;
	}

	/**
	 * Removes all inverse dependencies for the given keys from the given index.
	 * 
	 * @throws StorageException
	 *             If retrieval of old values or setting of new values fails.
	 */
	public static void removeInverseDependencies(DependencyIndexBase dependencyIndex,
			DependencyIndexBase inverseDependencyIndex, List<String> keys) throws StorageException {

		// The inverse edges of the given keys are computed from the forward index, so this must
		// run before the forward entries are removed.
		PairList<String, ArrayList<String>> values = new PairList<>();
		List<ArrayList<String>> dependencies = dependencyIndex.getValues(keys);
		Map<String, ArrayList<String>> toRemove = invertDependencies(keys, dependencies);

		List<String> toRemoveKeys = new ArrayList<>(toRemove.keySet());
		List<ArrayList<String>> inverseValues = inverseDependencyIndex.getValues(toRemoveKeys);
		for (int i = 0; i < toRemoveKeys.size(); i++) {
			// Keys with no stored inverse entry are skipped; entries where removeAll changes
			// nothing are not rewritten.
			if (inverseValues.get(i) != null) {
				String key = toRemoveKeys.get(i);
				Set<String> oldValues = new HashSet<>(inverseValues.get(i));
				if (oldValues.removeAll(toRemove.get(key))) {
					values.add(key, new ArrayList<>(CollectionUtils.sort(oldValues)));
				}
			}
		}

		inverseDependencyIndex.setValues(values);
	}

}
