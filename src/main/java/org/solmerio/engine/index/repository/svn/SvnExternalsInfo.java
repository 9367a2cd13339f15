package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableCollection;

/**
 * This class encapsulates all data available about SVN externals: both
 * definitions and derived attributes like the actual remote path to which they
 * point.
 */
public class SvnExternalsInfo implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Special revision value for no fixed revision of an svn:external or a
	 * log entry.
	 */
	public static final long NO_REVISION = 0L;

	/** Local path to target map. */
	private final Map<String, SvnExternalTarget> pathToTarget = new HashMap<>();

	/** Default constructor. */
	public SvnExternalsInfo() {
	}

	/** Constructor for a given list of targets. */
	public SvnExternalsInfo(List<SvnExternalTarget> targets) {
		addTargets(targets);
	}

	/** Add a target to the info. */
	public void addTarget(SvnExternalTarget target) {
		String localPath = target.getLocalPath();
		// Local paths are unique keys; a second target for the same path is rejected here instead
		// of replacing the first.
		CCSMAssert.isFalse(pathToTarget.containsKey(localPath),
				"Duplicate local path: " + localPath);
		pathToTarget.put(localPath, target);
	}

	/** Add multiple targets to the info */
	public void addTargets(Collection<SvnExternalTarget> targets) {
		targets.forEach(this::addTarget);
	}

	/** Returns all definitions as a collection. */
	public UnmodifiableCollection<SvnExternalTarget> getAll() {
		// A read-only view over the live map values, so later updates show through it.
		return CollectionUtils.asUnmodifiable(pathToTarget.values());
	}

	/**
	 * Groups all {@link SvnExternalTarget}s.
	 * <ul>
	 * <li>ignores targets with a fixed revision
	 * <li>organices the resulting targets in a {@link ListMap}, that maps from
	 * remote root repository to the {@link SvnExternalTarget}s living in that
	 * repository
	 * </ul>
	 * 
	 * @return a {@link ListMap}
	 */
	public ListMap<String, SvnExternalTarget> asRootRepoToTargetsWithoutFixedRevisions() {
		ListMap<String, SvnExternalTarget> result = new ListMap<>();

		for (SvnExternalTarget target : pathToTarget.values()) {
			// Pinned targets are left out because their content cannot change with later
			// revisions.
			if(!target.hasFixedRevision())
			result.add(target.getRepositoryRoot(), target);
		}
		return result;
	}

	/** List of all local paths that are mapped to external targets. */
	public List<String> getAllExternalWcPaths() {
		return new ArrayList<>(pathToTarget.keySet());
	}

	/**
	 * Find the {@link SvnExternalTarget} which is mapped by the working copy
	 * path <code>wcPath<code>.
	 * 
	 * <p> Uses the {@link SvnExternalTarget} with the longest local path that is
	 * <code>wcPath<code> itself or a parent path of it.
	 * 
	 * @param wcPath the working copy path
	 * @return the resolved {@link SvnExternalTarget}, guaranteed to be not
	 *         <code>null</code>
	 */
	public SvnExternalTarget getBestMatchingTarget(String wcPath) {
		String longestMatch = null;

		for (String prefix : pathToTarget.keySet()) {
			// Path prefix matching: prefix "ext" matches "ext/file" but not "extra/file". The
			// longest matching key wins.
			if ((prefix.isEmpty() || wcPath.equals(prefix) || wcPath.startsWith(prefix + "/"))
					&& (longestMatch == null
					|| longestMatch.length() < prefix.length())) {
				longestMatch = prefix;
			}
		}
		// Fails when no key is a prefix of the path, unless the map holds an empty local path that
		// matches every path.
		CCSMAssert.isNotNull(longestMatch,
				"Expected to find a longest match in any case for path "
						+ wcPath);
		return pathToTarget.get(longestMatch);
	}

	/**
	 * Update this externals info from a change entry.
	 * 
	 * @param entry The change entry at the given revision
	 * @return a list of pairs (old, new) of all targets that were modified and changed.
	 */
	public PairList<SvnExternalTarget, SvnExternalTarget> updateFromLogEntry(SvnChangeEntry entry) {
		PairList<SvnExternalTarget, SvnExternalTarget> changes =
				new PairList<>();

		// Clearings run before additions, so a path that is both cleared and re-added in one entry
		// ends up mapped.
		updateFromClearedPaths(changes, entry.getClearedExternalPaths());
		for (SvnExternalTarget entryAdd : entry.getAddedExternalTargets()) {
			SvnExternalTarget existing = pathToTarget
					.put(entryAdd.getLocalPath(), entryAdd);
			if (!entryAdd.equals(existing)) {
				// A brand new target is recorded as (null, new); a replaced one as (old, new).
				changes.add(existing, entryAdd);
				if (existing != null) {
					/*
					 * if externals have been modified, their sub-folders have been cleared w/o
					 * appearing in the log entry
					 */
					updateFromClearedPaths(changes,
							CollectionUtils.filterToSet(pathToTarget.keySet(), key -> {
								// The "/" keeps sibling paths such as "ext2" from being dropped
								// when "ext" changes.
								return key.startsWith(entryAdd.getLocalPath() + "/");
							}));
				}
			}
		}

		return changes;
	}

	/**
	 * Clears all given paths from the internal map. Adds the removed targets as
	 * (removed, null) to the changes-list.
	 * 
	 * @param changes destination list of all changes
	 * @param clearedPaths paths to be removed from the internal map
	 */
	private void updateFromClearedPaths(
			PairList<SvnExternalTarget, SvnExternalTarget> changes,
			Collection<String> clearedPaths) {
		// Paths with no mapping are skipped silently, so they add no change pair.
		for (String clearedPath : clearedPaths) {
			SvnExternalTarget oldValue = pathToTarget.remove(clearedPath);
			if (oldValue != null) {
				changes.add(oldValue, null);
			}
		}
	}

}
