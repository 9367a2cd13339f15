package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the {@link MethodIssueIndex} for the methods added, changed and deleted in a commit, relating them to the
 * issues the commit refers to. Methods are followed from the first parent commit by the predecessor keys of their
 * {@link MethodInfo}s.
 */
@ASolmeRioProcessor(description = "Updates the mapping between issues and the methods changed for them.")
public class MethodIssueSynchronizer extends SolmeRioProcessorBase {

	/** The commit being processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision being processed.")
	public CommitDescriptor commit;

	/** The index of the methods by issue. */
	@ASolmeRioFieldParameter(parameter = MethodIssueIndex.INDEX_NAME, attribute = "rw-index", description = "The index mapping issues and methods.")
	public MethodIssueIndex methodIssueIndex;

	/** The index of the issues referenced by commits. */
	@ASolmeRioFieldParameter(parameter = RepositoryCommitIssueMappingIndex.INDEX_NAME, attribute = "r-index", description = "The index of the issues of the commits.")
	public RepositoryCommitIssueMappingIndex commitIssueIndex;

	/** The method infos of the commit. */
	private MethodInfoIndex methodInfoIndex;

	/** The method infos of the parent commits. */
	private MethodInfoIndex[] parentMethodInfoIndexes;

	/** The delta of the method infos. */
	private KeyDelta methodInfoDelta;

	/** Sets the method info index, those of the parents and the delta. */
	@ASolmeRioParameter(name = MethodInfoIndex.INDEX_NAME, minOccurrences = 1, maxOccurrences = 1, description = "Index of the method infos.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex index,
			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The method info indexes of the parents.") MethodInfoIndex[] parentIndexes,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = index;
		parentMethodInfoIndexes = parentIndexes;
		methodInfoDelta = delta;
	}

	/** {@inheritDoc} */
	@Override
	public Void process() throws SolmeRioException {
		List<String> changedPaths = methodInfoDelta.getAddedOrChangedKeysAsStrings();
		List<String> deletedPaths = methodInfoDelta.getDeletedKeysAsStrings();
		if (changedPaths.isEmpty() && deletedPaths.isEmpty()) {
			return null;
		}
		// A commit without issue reference (the mapping index has no entry for it) counts for the no-issue entry.
		List<String> commitIssueIds = commitIssueIndex.getIssuesForCommit(commit);
		List<String> issueIds = CollectionUtils.isNullOrEmpty(commitIssueIds) ? List.of(MethodIssueIndex.NO_ISSUE)
				: commitIssueIds;
		long timestamp = commit.getTimestamp();

		List<MethodLocation> addedMethods = new ArrayList<>();
		Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods = new HashMap<>();
		Set<MethodLocation> carriedOverMethods = new HashSet<>();
		for (AssociatedMethodInfo method : methodInfoIndex.getAssociatedMethodInfosForExactPaths(changedPaths)) {
			MethodLocation newLocation = method.getLocation();
			MethodLocation oldLocation = getFirstParentPredecessor(method);
			if (oldLocation == null) {
				addedMethods.add(newLocation);
				continue;
			}
			// The old location of a moved method is deleted, so the issues keep only its new location.
			if (oldLocation.equals(newLocation)) {
				carriedOverMethods.add(oldLocation);
			}
			boolean changedInCommit = method.getLastChangedTimestamp() == timestamp;
			if (!changedInCommit && oldLocation.equals(newLocation)) {
				continue;
			}
			// The moved or changed method keeps the issues of its predecessor; a change adds the commit's issues.
			Map<String, Long> mapping = new HashMap<>(
					methodIssueIndex.getMappingsForLocations(List.of(oldLocation)).get(0));
			if (changedInCommit) {
				issueIds.forEach(issueId -> mapping.put(issueId, timestamp));
			}
			changedMethods.put(new MethodInfoDelta.ChangedMethod(oldLocation, newLocation), mapping);
		}

		List<MethodLocation> deletedMethods = new ArrayList<>();
		for (MethodLocation parentMethod : getFirstParentMethods(changedPaths, deletedPaths)) {
			if (!carriedOverMethods.contains(parentMethod)) {
				deletedMethods.add(parentMethod);
			}
		}
		methodIssueIndex.updateMappings(issueIds, timestamp, deletedMethods, addedMethods, changedMethods);
		return null;
	}

	/** Returns the location of the method's predecessor in the first parent commit, or null if it has none. */
	private static MethodLocation getFirstParentPredecessor(MethodInfo methodInfo) {
		List<String> predecessorKeys = methodInfo.extractPredecessorKeys();
		if (predecessorKeys.isEmpty() || predecessorKeys.get(0) == null) {
			return null;
		}
		Pair<String, OffsetBasedRegion> pathAndRegion = MethodInfoIndex.getUniformPathAndRegion(predecessorKeys.get(0));
		return new MethodLocation(pathAndRegion.getFirst(), pathAndRegion.getSecond());
	}

	/** Returns the methods of the first parent commit in the given paths (none for a commit without parent). */
	private Set<MethodLocation> getFirstParentMethods(List<String> changedPaths, List<String> deletedPaths)
			throws SolmeRioException {
		Set<MethodLocation> methods = new LinkedHashSet<>();
		if (parentMethodInfoIndexes.length == 0) {
			return methods;
		}
		List<String> paths = new ArrayList<>(changedPaths);
		paths.addAll(deletedPaths);
		for (AssociatedMethodInfo method : parentMethodInfoIndexes[0].getAssociatedMethodInfosForExactPaths(paths)) {
			methods.add(method.getLocation());
		}
		return methods;
	}
}
