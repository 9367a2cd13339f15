package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** This index maintains mappings between issues and methods they were changed in. */
@Index(name = MethodIssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodIssueIndex extends IndexBase implements IProjectIndex {

	/** The unique ID for the method issue index. */
	public static final String INDEX_NAME = "tga-method-issue";

	/** Constant needed to get the key to access the method issue index without any issue-id information affiliated with the given method. */
	public static final String NO_ISSUE = "[no-issue]";

	/** The prefix for path-based mapping keys. */
	private static final String PATH_PREFIX = "path:";

	/** The prefix for issue-based mapping keys. */
	private static final String ISSUE_PREFIX = "issue:";

	/** Constructor. */
	public MethodIssueIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the {@link MethodIssueIndex} for the important structural changes.
	 * 1. Calculates the issue ids affected by the changes.
	 * 2. Updates the issue-based mappings for the deleted, added, and changed methods.
	 * 3. Calls {@link MethodIssueIndex#updatePathBasedMappings(List, long, List, List, Map)}
	 * to write deletions and insertions to the {@link MethodIssueIndex}.
	 */
	public void updateMappings(List<String> issueIdsOfCurrentCommit, long timestampOfCurrentCommit, List<MethodLocation> deletedMethods, List<MethodLocation> addedMethods, Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {
		// Affected issues are computed before any write, because they include issues read from the
		// path-based entries of deleted methods, which the path update removes.
		List<String> affectedIssueIds = calculateAffectedIssueIds(issueIdsOfCurrentCommit, deletedMethods, changedMethods);
		updateIssueBasedMappings(issueIdsOfCurrentCommit, timestampOfCurrentCommit, deletedMethods, addedMethods, changedMethods, affectedIssueIds);
		// Runs after the issue-based update so the deleted methods' path entries are still
		// readable during the calculation above.
		updatePathBasedMappings(issueIdsOfCurrentCommit, timestampOfCurrentCommit, deletedMethods, addedMethods, changedMethods);
	}

	private void updateIssueBasedMappings(List<String> issueIdsOfCurrentCommit, long timestampOfCurrentCommit, List<MethodLocation> deletedMethods, List<MethodLocation> addedMethods, Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods, List<String> affectedIssueIds) throws StorageException {
		List<Map<MethodLocation, Long>> mappings = getMappingsForIssueIds(affectedIssueIds);
		PairList<String, byte[]> dataToWrite = new PairList<>();
		for (int i = 0; i < affectedIssueIds.size(); i++) {
			String issueId = affectedIssueIds.get(i);
			// Copied so the map returned from deserialization is not changed in place.
			HashMap<MethodLocation, Long> mapping = new HashMap<>(mappings.get(i));

			for (MethodLocation deletedMethod : deletedMethods) {
				mapping.remove(deletedMethod);
			}
			for (MethodLocation addedMethod : addedMethods) {
				// An added location is kept only for issues of the current commit and dropped from
				// every other affected issue's mapping.
				if (issueIdsOfCurrentCommit.contains(issueId)) {
					mapping.put(addedMethod, timestampOfCurrentCommit);
				} else {
					mapping.remove(addedMethod);
				}
			}
			for (MethodInfoDelta.ChangedMethod changedMethod : changedMethods.keySet()) {
				Map<String, Long> changedMethodMapping = changedMethods.get(changedMethod);
				// A changed method is entered under its new location with the timestamp carried by
				// the delta for this issue; its old location is not removed here.
				if (changedMethodMapping.containsKey(issueId)) {
					mapping.put(changedMethod.getNewMethod(), changedMethodMapping.get(issueId));
				}
			}
			// Every affected issue is rewritten in one batch, even when its mapping did not
			// change.
			dataToWrite.add(ISSUE_PREFIX + issueId, StorageUtils.serialize(mapping));


		}
		store.putWithStrings(dataToWrite);
	}

	private List<String> calculateAffectedIssueIds(List<String> issueIdsOfCurrentCommit, List<MethodLocation> deletedMethods, Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {
		Set<String> affectedIssueIds = new HashSet<>(issueIdsOfCurrentCommit);
		affectedIssueIds.addAll(getIssuesFromPathBasedMappings(deletedMethods));
		// All issues that touched a changed method are affected, so their mappings get the new
		// location.
		changedMethods.values().stream().map(Map::keySet).forEach(affectedIssueIds::addAll);
		return new ArrayList<>(affectedIssueIds);
	}

	private Set<String> getIssuesFromPathBasedMappings(List<MethodLocation> methods) throws StorageException {
		return getMappingsForLocations(methods).stream().flatMap((mapping) -> mapping.keySet().stream()).collect(Collectors.toSet());
	}

	/**
	 * Updates the path-based key mapping ID for the added, deleted, and changed {@link MethodLocation}s
	 * to use the issueIds of the current commit.
	 * If the {@link MethodLocation} is deleted,
	 * all issueIds from the mappings of the {@link MethodLocation} are removed.
	 */
	private void updatePathBasedMappings(List<String> issueIdsOfCurrentCommit, long timestampOfCurrentCommit, List<MethodLocation> deletedMethods, List<MethodLocation> addedMethods, Map<MethodInfoDelta.ChangedMethod, Map<String, Long>> changedMethods) throws StorageException {

		//Remove Key-mappings for deleted methods
		store.removeWithStrings(CollectionUtils.map(deletedMethods, location -> PATH_PREFIX + location.toIndexKey()));

		//Write new mappings to Store after the removals, so added and changed entries are kept.
		PairList<String, byte[]> dataToWrite = new PairList<>();
		// An added method maps every issue of the current commit to the current commit's
		// timestamp.
		for (MethodLocation addedMethod : addedMethods) {
			HashMap<String, Long> mapping = new HashMap<>();
			issueIdsOfCurrentCommit.forEach(issueId -> mapping.put(issueId, timestampOfCurrentCommit));
			dataToWrite.add(PATH_PREFIX + addedMethod.toIndexKey(), StorageUtils.serialize(mapping));
		}
		for (MethodInfoDelta.ChangedMethod changedMethod : changedMethods.keySet()) {
			Map<String, Long> mapping = changedMethods.get(changedMethod);
			// Copied into a HashMap so the stored form matches the HashMap type read back by
			// getMappingsForLocations.
			dataToWrite.add(PATH_PREFIX + changedMethod.getNewMethod().toIndexKey(), StorageUtils.serialize(new HashMap<>(mapping)));
		}

		store.putWithStrings(dataToWrite);
	}

	/**
	 * Fetches mappings for the given list of {@link MethodLocation}s. Issue IDs are of type String.
	 * Provides an empty map as mapping data, if no data is found for the as a key
	 * denoted {@link MethodLocation}.
	 */
	List<Map<String, Long>> getMappingsForLocations(List<MethodLocation> locations) throws StorageException {
		List<byte[]> rawData = store.getWithStrings(CollectionUtils.map(locations, location -> {
			// A null location is looked up under the empty key so that results stay aligned by
			// index with the input list.
			if (location == null) return "";
			return PATH_PREFIX + location.toIndexKey();
		}));
		List<HashMap<String, Long>> mappings = CollectionUtils.mapWithException(rawData, data -> StorageUtils.deserialize(data));
		// Missing entries become empty maps, so callers get one non-null map per location.
		return CollectionUtils.map(mappings, map -> CollectionUtils.emptyIfNull(map, HashMap::new));
	}

	Map<String, Long> getMappingForLocation(MethodLocation location) throws StorageException {
		// Returns null when no entry exists for the location, unlike getMappingsForLocations.
		return StorageUtils.deserialize(store.getWithString(PATH_PREFIX + location.toIndexKey()));
	}

	/**
	 * Fetches mappings for the given list of issueIds {@link String}s.
	 * Returns an empty map as mapping data, if no data is found for the as a key
	 * denoted issueId.
	 */
	private List<Map<MethodLocation, Long>> getMappingsForIssueIds(List<String> issueIds) throws StorageException {
		List<byte[]> rawData = store.getWithStrings(CollectionUtils.map(issueIds, issueId -> ISSUE_PREFIX + issueId));
		List<HashMap<MethodLocation, Long>> mappings = CollectionUtils.mapWithException(rawData, data -> StorageUtils.deserialize(data));
		// Missing entries become empty maps, keeping one map per issue id in input order.
		return CollectionUtils.map(mappings, map -> CollectionUtils.emptyIfNull(map, HashMap::new));
	}

	public Map<MethodLocation, Long> getMappingForIssueId(String issueId) throws StorageException {
		// Returns null when the issue has no entry.
		return StorageUtils.deserialize(store.getWithString(ISSUE_PREFIX + issueId));
	}
}
