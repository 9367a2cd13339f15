package com.melnevo.index.testimpact;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Relates the method locations ({@link MethodInfoIndex} keys) of one parent revision to those of the child revision
 * (the commit being processed). Only the files in the delta of the {@link MethodInfoIndex} are affected: the methods
 * in all other files keep their locations. A child method whose info was written in the commit names its predecessor
 * in each parent; a child method whose info was not rewritten stayed where it was.
 */
public class MethodLocationMapper {

	/** Child method location for each parent method location of the affected files that has a successor. */
	private final Map<String, String> parentToChild = new HashMap<>();

	/** Parent method location for each child method location of the changed files that has a predecessor. */
	private final Map<String, String> childToParent = new HashMap<>();

	/** The uniform paths of the files in the delta. */
	private final Set<String> affectedPaths = new HashSet<>();

	/** The method locations of the parent in the affected files. */
	private final Set<String> affectedParentMethodLocations = new HashSet<>();

	/** The method locations of the child in the changed files. */
	private final Set<String> childRevisionMethodLocations = new HashSet<>();

	/** The method locations of the child whose body changed with respect to the parent. */
	private final Set<String> childMethodLocationsWithChangedBody = new HashSet<>();

	/** Constructor; use {@link #buildMethodLocationMappers}. */
	private MethodLocationMapper(Collection<String> affectedPaths) {
		this.affectedPaths.addAll(affectedPaths);
	}

	/**
	 * Builds one mapper per parent revision (in the order of the given parent indexes; one mapper against an empty
	 * parent if there is no parent).
	 *
	 * @param commit
	 *            the commit being processed (the child revision).
	 * @param methodInfoIndexDelta
	 *            the delta of the method info index in the commit (uniform paths).
	 * @param methodInfoIndex
	 *            the method info index of the commit.
	 * @param parentMethodInfoIndices
	 *            the method info indexes of the parent commits.
	 */
	public static List<MethodLocationMapper> buildMethodLocationMappers(CommitDescriptor commit,
			KeyDelta methodInfoIndexDelta, MethodInfoIndex methodInfoIndex, MethodInfoIndex[] parentMethodInfoIndices)
			throws StorageException {
		List<String> affectedPaths = methodInfoIndexDelta.getAllKeysAsStrings();
		List<AssociatedMethodInfo> childMethods = methodInfoIndex
				.getAssociatedMethodInfosForExactPaths(methodInfoIndexDelta.getAddedOrChangedKeysAsStrings());

		List<MethodLocationMapper> mappers = new ArrayList<>();
		if (parentMethodInfoIndices.length == 0) {
			MethodLocationMapper mapper = new MethodLocationMapper(affectedPaths);
			mapper.addMethods(commit, 0, childMethods, Collections.emptyList());
			mappers.add(mapper);
			return mappers;
		}
		for (int i = 0; i < parentMethodInfoIndices.length; i++) {
			MethodLocationMapper mapper = new MethodLocationMapper(affectedPaths);
			mapper.addMethods(commit, i, childMethods,
					parentMethodInfoIndices[i].getAssociatedMethodInfosForExactPaths(affectedPaths));
			mappers.add(mapper);
		}
		return mappers;
	}

	/** Relates the given child methods to the given methods of the parent with the given index. */
	private void addMethods(CommitDescriptor commit, int parentIndex, List<AssociatedMethodInfo> childMethods,
			List<AssociatedMethodInfo> parentMethods) {
		Map<String, AssociatedMethodInfo> parentMethodsByKey = new HashMap<>();
		for (AssociatedMethodInfo parentMethod : parentMethods) {
			parentMethodsByKey.put(parentMethod.getKey(), parentMethod);
			affectedParentMethodLocations.add(parentMethod.getKey());
		}

		for (AssociatedMethodInfo childMethod : childMethods) {
			String childKey = childMethod.getKey();
			childRevisionMethodLocations.add(childKey);
			String parentKey = determinePredecessorKey(commit, parentIndex, childMethod);
			if (parentKey == null) {
				continue;
			}
			// a predecessor in a file outside the delta is not loaded; its body is taken as unchanged
			AssociatedMethodInfo parentMethod = parentMethodsByKey.get(parentKey);
			if (parentMethod != null && parentMethod.getLastChangedTimestamp() != childMethod.getLastChangedTimestamp()) {
				childMethodLocationsWithChangedBody.add(childKey);
			}
			parentToChild.put(parentKey, childKey);
			childToParent.put(childKey, parentKey);
		}
	}

	/**
	 * Returns the location of the predecessor of the given child method in the parent with the given index, or
	 * {@code null} if it has none.
	 */
	private static String determinePredecessorKey(CommitDescriptor commit, int parentIndex,
			AssociatedMethodInfo childMethod) {
		if (!commit.equals(childMethod.getLastInfoUpdateCommit())) {
			// the method info was not rewritten in this commit, so the method kept its location
			return childMethod.getKey();
		}
		List<String> predecessorKeys = childMethod.extractPredecessorKeys();
		if (parentIndex >= predecessorKeys.size()) {
			return null;
		}
		return predecessorKeys.get(parentIndex);
	}

	/** Returns whether the given method location lies in a file of the delta. */
	private boolean isAffected(String methodLocation) {
		return affectedPaths.contains(MethodInfoIndex.getUniformPath(methodLocation));
	}

	/** Returns the method locations of the parent in the files of the delta. */
	public Set<String> getAffectedParentMethodLocations() {
		return Collections.unmodifiableSet(affectedParentMethodLocations);
	}

	/** Returns the method locations of the child in the added or changed files of the delta. */
	public Set<String> getChildRevisionMethodLocations() {
		return Collections.unmodifiableSet(childRevisionMethodLocations);
	}

	/**
	 * Returns the location in the child revision of the method with the given parent location, or empty if the method
	 * no longer exists in the child revision.
	 */
	public Optional<String> mapParentToChildMethodLocation(String parentMethodLocation) {
		if (!isAffected(parentMethodLocation)) {
			return Optional.of(parentMethodLocation);
		}
		return Optional.ofNullable(parentToChild.get(parentMethodLocation));
	}

	/**
	 * Returns the location in the parent revision of the method with the given child location, or empty if the method
	 * has no predecessor in the parent revision.
	 */
	public Optional<String> mapChildToParentMethodLocation(String childMethodLocation) {
		if (!isAffected(childMethodLocation)) {
			return Optional.of(childMethodLocation);
		}
		return Optional.ofNullable(childToParent.get(childMethodLocation));
	}

	/** Returns the parent method locations whose methods have another location in the child revision. */
	public Map<String, String> getMethodLocationsChangedFromParentToChildRevision() {
		Map<String, String> result = new HashMap<>();
		parentToChild.forEach((parentLocation, childLocation) -> {
			if (!parentLocation.equals(childLocation)) {
				result.put(parentLocation, childLocation);
			}
		});
		return result;
	}

	/** Returns the parent method locations (of the affected files) that no method has in the child revision. */
	public Set<String> getNoLongerExistingMethodLocationsInChildRevision() {
		Set<String> result = new HashSet<>(affectedParentMethodLocations);
		result.removeAll(childRevisionMethodLocations);
		return result;
	}

	/** Returns the parent method locations of the methods that were deleted (have no successor) in the child. */
	public Set<String> getMethodLocationsDeletedInChildRevision() {
		Set<String> result = new HashSet<>(affectedParentMethodLocations);
		result.removeAll(parentToChild.keySet());
		return result;
	}

	/** Returns the child method locations of the methods whose body changed with respect to the parent. */
	public Set<String> getMethodLocationsInChildRevisionWithChangedMethodBody() {
		return Collections.unmodifiableSet(childMethodLocationsWithChangedBody);
	}
}
