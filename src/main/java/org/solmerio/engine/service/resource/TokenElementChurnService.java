package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.TokenElementChurnInfo;
import org.solmerio.engine.service.shared.data.TokenElementChurnWithOriginInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Calculates the token element churn, i.e. the list of changed elements of a
 * project within a timespan.
 */
@ASolmeRioService(id = "element-churn/", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Provides a token element churn (i.e. the list of changed elements) for a given uniform path and time range.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ArrayList<TokenElementChurnInfo>", description = "Returns a list of token element churn infos.")
public class TokenElementChurnService extends TimeRangeResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath,
			CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException {

		// Each map goes from a path (with the architecture prefix removed) to a content hash at
		// one commit. Paths present on only one side are additions or deletions; paths present on
		// both sides with different hashes are edits.
		Map<String, String> startPathToContentHash = getUniformPathToHashMapping(
				uniformPath, start);
		Map<String, String> endPathToContentHash = getUniformPathToHashMapping(
				uniformPath, end);

		Set<String> startPaths = startPathToContentHash.keySet();
		Set<String> endPaths = endPathToContentHash.keySet();

		Set<String> addedPaths = new HashSet<>(endPaths);
		addedPaths.removeAll(startPaths);

		Set<String> removedPaths = new HashSet<>(startPaths);
		removedPaths.removeAll(endPaths);

		// This call also removes matched origins from removedPaths, so a moved element is reported
		// once as an origin change and not also as a delete. It must therefore run before addPaths
		// uses removedPaths.
		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory = getMovesAndCopies(
				start, end, startPaths, addedPaths, removedPaths);

		// moved or copied elements are reported as origin changes, not as
		// additions
		addedPaths.removeAll(movedAndCopiedPathsWithElementHistory
				.extractFirstList());

		ArrayList<TokenElementChurnInfo> result = new ArrayList<>();
		addPaths(result, addedPaths, ERepositoryChangeType.ADD);
		addPaths(result, removedPaths, ERepositoryChangeType.DELETE);
		addPaths(result, movedAndCopiedPathsWithElementHistory);

		Set<String> commonPaths = new HashSet<>(startPaths);
		commonPaths.retainAll(endPaths);

		for (String path : commonPaths) {
			String startHash = startPathToContentHash.get(path);
			String endHash = endPathToContentHash.get(path);
			// Both hashes are non-null here because the directory mapping stores only non-null
			// hashes. In the single-file case, though, the put accepts whatever getHash returns.
			if (!startHash.equals(endHash)) {
				result.add(new TokenElementChurnInfo(path,
						ERepositoryChangeType.EDIT));
			}
		}

		// we use the natural element ordering here, including the origin
		// churn entries
		Collections.sort(result);
		return result;
	}

	/** Adds the given paths to the given collection with the given change type. */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos,
			Collection<String> paths, ERepositoryChangeType changeType) {
		for (String path : paths) {
			churnInfos.add(new TokenElementChurnInfo(path, changeType));
		}
	}

	/**
	 * Adds the given paths to the given collection with the change type origin
	 * change and with the correct origin paths and commits as given by the
	 * respective {@link ElementHistoryEntry}.
	 */
	private static void addPaths(Collection<TokenElementChurnInfo> churnInfos,
			PairList<String, ElementHistoryEntry> paths) {
		for (int i = 0; i < paths.size(); i++) {
			ElementHistoryEntry entry = paths.getSecond(i);
			churnInfos.add(new TokenElementChurnWithOriginInfo(paths.getFirst(
					i), ERepositoryChangeType.ORIGIN_CHANGE, entry
					.getOriginPath(), entry.getOriginCommit()));
		}
	}

	/**
	 * Returns all added paths that were moved or copied. The paths returned are
	 * those that are added paths, and originate from a removed path or a path
	 * from startPaths. The returned {@link PairList}'s first element is the
	 * added path, and the second is the corresponding {@link ElementHistoryEntry}.
	 */
	protected PairList<String, ElementHistoryEntry> getMovesAndCopies(
			CommitDescriptor start, CommitDescriptor end,
			Set<String> startPaths, Set<String> addedPaths,
			Set<String> removedPaths) throws StorageException {

		PairList<String, ElementHistoryEntry> movedAndCopiedPathsWithElementHistory = new PairList<>();

		CommitDescriptorIndex commitIndex = openProjectIndex(
				CommitDescriptorIndex.class, null);
		// These are the commits from end back to the start timestamp along first parents. Their
		// order sets which history entry counts as "first" for each path.
		List<CommitDescriptor> commits = commitIndex
				.getCommitHistoryWithFirstParentCommits(end,
						start.getTimestamp());

		HashMap<String, ElementHistoryEntry> pathToFirstHistoryEntry = buildAddedPathToFirstEntryMapping(
				addedPaths, commits);

		for (Map.Entry<String, ElementHistoryEntry> entry : pathToFirstHistoryEntry
				.entrySet()) {
			ElementHistoryEntry historyEntry = entry.getValue();
			if (historyEntry.getChangeType() == ERepositoryChangeType.ORIGIN_CHANGE) {
				String originPath = historyEntry.getOriginPath();
				// A move consumes the removed origin. If the origin still exists at start, the
				// entry is a copy and the origin stays in place. Origins found in neither set are
				// dropped, so that path stays a plain addition.
				if (removedPaths.contains(originPath)) {
					removedPaths.remove(originPath);
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(),
							historyEntry);
				} else if (startPaths.contains(originPath)) {
					movedAndCopiedPathsWithElementHistory.add(entry.getKey(),
							historyEntry);
				}
			}
		}

		return movedAndCopiedPathsWithElementHistory;
	}

	/**
	 * Finds the first {@link ElementHistoryEntry} for each of the given paths
	 * within the given commits, visiting the commits in the given order.
	 */
	private HashMap<String, ElementHistoryEntry> buildAddedPathToFirstEntryMapping(
			Set<String> addedPaths, List<CommitDescriptor> commits)
			throws StorageException {

		HashMap<String, ElementHistoryEntry> pathToFirstHistoryEntry = new HashMap<>();
		// paths for which no entry has been found yet
		ArrayList<String> addedPathsList = new ArrayList<>(addedPaths);

		// Each commit needs its own index view at that commit's branch and timestamp. The index is
		// reopened on every pass, so the cost grows with the number of commits.
		for (CommitDescriptor commitDescriptor : commits) {
			ElementHistoryIndex historyIndex = openProjectIndex(
					ElementHistoryIndex.class,
					HistoryAccessOption.readTimestamp(
							commitDescriptor.getBranchName(),
							commitDescriptor.getTimestamp()));

			// Values are read positionally, so values.get(i) must match addedPathsList.get(i). The
			// loop walks a snapshot because found paths are removed from the live list, which
			// would shift the indices.
			List<ElementHistoryEntry> values = historyIndex
					.getValues(addedPathsList);

			ArrayList<String> addedPathsCopy = new ArrayList<>(addedPathsList);
			for (int i = 0; i < addedPathsCopy.size(); i++) {
				String path = addedPathsCopy.get(i);
				ElementHistoryEntry historyEntry = values.get(i);
				if (historyEntry != null) {
					pathToFirstHistoryEntry.put(path, historyEntry);
					// Once found, a path is not queried in later commits, which keeps the entry
					// from the earliest-visited commit.
					addedPathsList.remove(path);
				}
			}
		}
		return pathToFirstHistoryEntry;
	}

	/** Determines the hashes of all resources below or at the given resource */
	Map<String, String> getUniformPathToHashMapping(String uniformPath,
			CommitDescriptor commit) throws StorageException {
		ContainerIndex containerIndex = openProjectIndex(
				ContainerIndex.class,
				"dir",
				HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp()));
		// A file target is looked up in its parent container, because hashes are stored per child
		// in the container of the directory.
		if (containerIndex.isFile(uniformPath)) {
			Map<String, String> pathToHash = new HashMap<>();

			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			ContainerInfo container = containerIndex.getValue(parentPath);

			String hash = getHash(uniformPath, container, containerIndex);
			CCSMAssert.isNotNull("Expected hash for file: " + uniformPath);

			pathToHash.put(
					ArchitectureMetricsUtils
							.removeArchitecturePathPrefix(uniformPath), hash);
			return pathToHash;
		} else {
			return getUniformPathToHashMappingForDirectory(uniformPath,
					containerIndex);
		}
	}

	/** Get hash for the file with the given path */
	private static String getHash(String childUniformPath,
			ContainerInfo container, ContainerIndex containerIndex)
			throws StorageException {
		String hash = container.getHash(childUniformPath);
		// A "redirect:" hash points to another path whose own hash is used instead. Only one level
		// is followed, and a redirect target with no parent yields null.
		if (hash.startsWith("redirect:")) {
			String uniformPath = StringUtils.stripPrefix(hash, "redirect:");
			String parentPath = UniformPathUtils.getParentPath(uniformPath);
			if (StringUtils.isEmpty(parentPath)) {
				return null;
			}
			hash = containerIndex.getValue(parentPath).getHash(uniformPath);
		}
		return hash;
	}

	/**
	 * Determines the hashes of all resources below the given resource
	 * directory
	 */
	private static Map<String, String> getUniformPathToHashMappingForDirectory(
			String uniformPath, ContainerIndex containerIndex)
			throws StorageException {
		Map<String, String> pathToHash = new HashMap<>();
		PairList<String, ContainerInfo> containerEntries = containerIndex
				.getEntriesStartingWith(uniformPath);
		for (int i = 0; i < containerEntries.size(); i++) {
			ContainerInfo container = containerEntries.getSecond(i);
			for (String child : container.getChildren()) {
				if (!container.childIsAContainer(child)) {
					// A regular directory prefix would otherwise also match entries under the
					// architecture prefix.
					if (shouldBeIgnored(uniformPath, child)) {
						continue;
					}
					String hash = getHash(child, container, containerIndex);

					if (hash != null) {
						pathToHash
								.put(ArchitectureMetricsUtils
										.removeArchitecturePathPrefix(child),
										hash);
					}
				}
			}
		}
		return pathToHash;
	}

	/**
	 * Returns true, if the path is not architecture related, but the child path
	 * is architecture related.
	 * 
	 * This is used in getUniformPathToHashMappingForDirectory: when given a
	 * regular path prefix, architecture files should be ignored.
	 */
	private static boolean shouldBeIgnored(String uniformPath, String child) {
		return !uniformPath
				.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix())
				&& child.startsWith(UniformPath.EType.ARCHITECTURE.getPrefix());
	}
}
