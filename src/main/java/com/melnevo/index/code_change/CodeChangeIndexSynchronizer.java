package com.melnevo.index.code_change;

import com.melnevo.index.code_change.refactoring_detection.RefactoringDetector;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Updates the code change index based on changes in the content index. Matches
 * all {@link ChangeRegion}s from the previous version to the change regions of
 * the current version, indicated by {@link #timestamp}. Change regions are top
 * level methods in most cases.The {@link ChangeRegion}'s lastChanged attribute
 * is also set, by testing the region for essential changes.
 * Additionally the {@link MethodInfoIndex} is updated accordingly.
 */
@ASolmeRioProcessor(description = "Updates the code change index based on changes in the content index. Matches all {@link "
        + "ChangeRegion}s from the previous version to the change regions of the current version, indicated by {@link #timestamp}. Change regions are top level methods in most cases."
        + "The {@link ChangeRegion}'s lastChanged attribute is also set, by testing the region for essential changes. Additionally the {@link MethodInfoIndex} is updated accordingly.")
public class CodeChangeIndexSynchronizer extends SolmeRioProcessorBase {

	/** The commit currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit currently processed.")
	public CommitDescriptor commit;

	/** Index of all commit descriptors, used to find the parent of {@link #commit}. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "Index of all commit descriptors.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The timestamp of the revision currently processed (that of {@link #commit}). */
	private long timestamp;

	/** The first parent of {@link #commit}, or null for a commit without parent. */
	private CommitDescriptor parentCommit;

	/** The branch of {@link #parentCommit} (that of {@link #commit} if it has no parent). */
	private String parentBranch;

	private MethodRegionMatching unmatchedRegions;


	/** content delta to this TGA build */
	private KeyDelta contentDelta;

	private TokenElementIndex oldContentIndex;
	private TokenElementIndex newContentIndex;

	/** previous change index */
	private CodeChangeIndex oldCodeChangeIndex;

	/** current change index */
	private CodeChangeIndex newCodeChangeIndex;

	/** the previous method info index */
	private MethodInfoIndex oldMethodInfoIndex;
	/** the current method info index */
	private MethodInfoIndex newMethodInfoIndex;

	/**
	 * Index used to temporarily store the renameDetector and unmatchedRegions.
	 */
	@ASolmeRioFieldParameter(parameter = "temporary-synchronizer-data", attribute = "rw-index", description = "Index used to temporarily store the renameDetector and unmatchedRegions.")
	public TemporaryCodeChangeSynchronizerDataIndex temporaryDataIndex;

	/**
	 * Index used to temporarily store chunks for clone detection in regions.
	 */
	@ASolmeRioFieldParameter(parameter = "match-region-clones", attribute = "rw-index", description = "Index used to temporarily store chunks for clone detection in regions.")
	public MatchRegionCloneIndex matchRegionCloneIndex;

	/**
	 * Index used to lookup rename information.
	 */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "r-index", description = "Index used to lookup rename information.")
	public ElementHistoryIndex historyIndex;

	/** Connection to the change index */
	@ASolmeRioParameter(name = "code-change", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the change index.")
	public void setCodeChangeIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The change index.") CodeChangeIndex codeChangeIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous change index.") CodeChangeIndex oldCodeChangeIndex) {
		newCodeChangeIndex = codeChangeIndex;
		this.oldCodeChangeIndex = oldCodeChangeIndex;
	}

	/** Connection to the content index */
	@ASolmeRioParameter(name = "content", minOccurrences = 1, maxOccurrences = 1, description = "The index for storing code changes into (both current and previous).")
	public void setContentStoreAndDelta(
			@ASolmeRioAttribute(name = "r-index", description = "The content index.") TokenElementIndex newContentIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The content index.") TokenElementIndex oldContentIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		this.newContentIndex = newContentIndex;
		this.oldContentIndex = oldContentIndex;

		contentDelta = delta;
	}

	/** Connection to the method info index */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the method info index.")
	public void setMethodInfoIndex(
			@ASolmeRioAttribute(name = "rw-index", description = "The method info index.") MethodInfoIndex methodInfoIndex,
			@ASolmeRioAttribute(name = "r-prev-index", description = "The previous method info index.") MethodInfoIndex oldMethodInfoIndex) {
		newMethodInfoIndex = methodInfoIndex;
		this.oldMethodInfoIndex = oldMethodInfoIndex;
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public Object process() throws SolmeRioException {
		timestamp = commit.getTimestamp();
		parentCommit = commitDescriptorIndex.getCommit(commit).getFirstParentCommit();
		parentBranch = commit.getBranchName();
		if (parentCommit != null) {
			parentBranch = parentCommit.getBranchName();
		}
		loadAndUpdateUnmatchedRegions();
		matchRegions();
		detectRefactorings();
		persistResults();
		return null;
	}

	/**
	 * Loads the unmatched regions from temporary storage and updates them based on the changed keys
	 * so that the {@link #matchRegions()} can match all unmatched regions in a single run.
	 */
	@SuppressWarnings("unchecked")
	private void loadAndUpdateUnmatchedRegions() throws StorageException {
		// The temporary data of the branch belongs to one commit (the refactoring detector carries its timestamp):
		// for a new commit no unmatched regions are carried over, so leftover chunks in the clone index would refer
		// to regions that no longer exist.
		Long currentTimestamp = temporaryDataIndex.getCurrentTimestamp(commit);
		if (currentTimestamp == null || currentTimestamp != timestamp) {
			temporaryDataIndex.clear(commit.getBranchName());
			matchRegionCloneIndex.clear(commit.getBranchName());
			temporaryDataIndex.setCurrentCommit(commit);
		}
		unmatchedRegions = temporaryDataIndex.getUnmatchedRegions(commit.getBranchName(), parentBranch);

		List<String> changedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
		if (!changedKeys.isEmpty()) {
			updateMatchedRegionsFromChangedKeys(changedKeys);
		}

		List<String> deletedKeys = contentDelta.getDeletedKeysAsStrings();
		if (deletedKeys.isEmpty()) {
			return;
		}
		List<TokenElementInfo> elements = oldContentIndex.getValues(deletedKeys, true);
		List<ChangeRegions> changeRegions = oldCodeChangeIndex.getValues(deletedKeys);
		// Entries of elements and changeRegions are paired by index, so both batch lookups must
		// return one entry per deleted key, in key order.
		for (int i = 0; i < elements.size(); i++) {
			insertMatchRegions(elements.get(i), unmatchedRegions.oldRegions, changeRegions.get(i),  null);
		}
	}

	/**
	 * Updates the unmatched regions from the changed keys.
	 */
	@SuppressWarnings("unchecked")
	private void updateMatchedRegionsFromChangedKeys(List<String> changedKeys) throws StorageException {
		List<TokenElementInfo> changedElementContents = newContentIndex.getValues(changedKeys, true);
		List<ElementHistoryEntry> changedHistoryEntries = historyIndex.getValues(changedKeys, true);
		// The content, history and key lists are walked in parallel by index, so each lookup must
		// return values in the order of changedKeys.
		for (int i = 0; i < changedElementContents.size(); i++) {
			insertMatchRegions(changedElementContents.get(i), unmatchedRegions.newRegions, null,
					changedHistoryEntries.get(i).getOriginPath());
		}

		// Added keys have no entry in the old content index and show up here as null; only changed
		// keys add old regions.
		List<TokenElementInfo> oldElements = oldContentIndex.getValues(changedKeys);
		List<ChangeRegions> changeRegions = oldCodeChangeIndex.getValues(changedKeys);
		for (int i = 0; i < oldElements.size(); i++) {
			if (oldElements.get(i) != null) {
				insertMatchRegions(oldElements.get(i), unmatchedRegions.oldRegions, changeRegions.get(i), null);
			}
		}
	}


	/**
	 * Inserts a match region corresponding to a {@link TokenElementInfo}.
	 *
	 * @param originPath
	 *            Path to file before rename, if any.
	 */
	private void insertMatchRegions(TokenElementInfo element, List<MatchRegion> targetList,
			ChangeRegions changeRegions, String originPath) {
		// Languages without a shallow parser become one region covering the whole element, since
		// methods cannot be found in them.
		if (!ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			targetList.add(fixTimestamp(new MatchRegion(timestamp, element, originPath), changeRegions));
			return;
		}
		// Only the outermost methods become regions; returning false stops descent, so nested or
		// local methods belong to their enclosing method region.
		ShallowEntityTraversalUtils.traverseWithKey(element.getRawShallowEntities(), (pathToEntity, entity) -> {
			if (entity.getType() == EShallowEntityType.METHOD) {
				targetList.add(fixTimestamp(
						new MethodMatchRegion(timestamp, element, entity, pathToEntity, originPath, getLogger()),
						changeRegions));
				// no traversing into methods
				return false;
			}
			return true;
		});
	}

	/**
	 * Sets the last change timestamp of the match region from the existing change region, if change regions are given.
	 */
	private static MatchRegion fixTimestamp(MatchRegion matchRegion, ChangeRegions changeRegions) {
		if (changeRegions != null) {
			// The old change index is expected to hold a region for every match region of the same
			// element, because findRegion's result is used without a null check.
			ChangeRegion existingRegion = changeRegions.findRegion(matchRegion);
			matchRegion.setLastChangeTimestamp(existingRegion.getLastChangeTimestamp());
		}
		return matchRegion;
	}

	/** Matches all old and new regions by qualified name, content hash and similarity. */
	private void matchRegions() throws StorageException {
		// The order runs from cheapest and most certain to most costly: name first, then exact
		// content, then similarity. Each later step sees only regions that are still unmatched.
		matchRegionsByPathAndName();
		matchRegionsByContentHash();
		matchRegionsBySimilarity();
	}

	/**
	 * Matches old regions to new ones by qualified name. If no match is found, it falls back to
	 * the name the new region had before a rename.
	 */
	private void matchRegionsByPathAndName() {
		Map<String, MatchRegion> newRegions = new HashMap<>();
		Map<String, MatchRegion> newRegionsByOrigin = new HashMap<>();
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (!newRegion.isMatched()) {
				// Should two unmatched new regions share a qualified name, the later one replaces
				// the earlier in the map, and only that one can be matched by name.
				newRegions.put(newRegion.getQualifiedName(), newRegion);
				if (newRegion.hasOriginInformation()) {
					newRegionsByOrigin.put(newRegion.getOriginQualifiedName(), newRegion);
				}
			}
		}

		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (!oldRegion.isMatched()) {
				MatchRegion potentialMatch = newRegions.get(oldRegion.getQualifiedName());
				// The isMatched check stops one new region from being given to a second old region
				// once an earlier old region in this loop has taken it.
				if (potentialMatch != null && !potentialMatch.isMatched()) {
					oldRegion.match(potentialMatch);
				} else {
					potentialMatch = newRegionsByOrigin.get(oldRegion.getQualifiedName());
					if (potentialMatch != null && !potentialMatch.isMatched()) {
						oldRegion.match(potentialMatch);
					}
				}
			}
		}
	}

	/**
	 * An exact content hash match finds methods that moved or were renamed with their body
	 * unchanged. Duplicate hashes keep only the last new region.
	 */
	private void matchRegionsByContentHash() {
		Map<String, MatchRegion> newRegions = new HashMap<>();
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (!newRegion.isMatched()) {
				newRegions.put(newRegion.getContentHash(), newRegion);
			}
		}

		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (!oldRegion.isMatched()) {
				MatchRegion potentialMatch = newRegions.get(oldRegion.getContentHash());
				if (potentialMatch != null && !potentialMatch.isMatched()) {
					oldRegion.match(potentialMatch);
				}
			}
		}
	}

	/**
	 * Only old regions that still have content are put into the clone index. Old regions loaded
	 * without content can still be named as a best match through chunks kept from earlier runs.
	 */
	private void matchRegionsBySimilarity() throws StorageException {
		Map<String, MatchRegion> oldRegionsByName = new HashMap<>();
		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (!oldRegion.isMatched()) {
				oldRegionsByName.put(oldRegion.getQualifiedName(), oldRegion);
				if (oldRegion.hasContent()) {
					matchRegionCloneIndex.insertRegion(commit.getBranchName(), parentBranch, oldRegion);
				}
			}
		}

		// With no unmatched old region there is nothing to match against, so loading content for
		// new regions can be skipped.
		if (oldRegionsByName.isEmpty()) {
			return;
		}

		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.newRegions, region -> !region.isMatched()), true);

		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (!newRegion.isMatched()) {
				String oldRegionName = matchRegionCloneIndex.getBestMatchingRegionName(commit.getBranchName(), parentBranch,
						newRegion);
				if (oldRegionName == null) {
					continue;
				}

				// The clone index may return the name of a region that has since been matched or
				// removed; the map lookup and isMatched check ignore those.
				MatchRegion oldRegion = oldRegionsByName.get(oldRegionName);
				if (oldRegion != null && !oldRegion.isMatched()) {
					newRegion.match(oldRegion);
				}
			}
		}
	}

	/**
	 * Detects methods that are moved, renamed or whose signature changes.
	 * Uses the {@link RefactoringDetector} from the temporary data index and stores it again in the end.
	 */
	private void detectRefactorings() throws StorageException {
		// The detector is read from the temporary index and written back at the end, so its state
		// carries over between runs over the same commit.
		RefactoringDetector refactoringDetector = temporaryDataIndex.getRefactoringDetector(commit, parentBranch);
		refactoringDetector.detectRenamingsAndLoadChangedRegions(unmatchedRegions.newRegions);
		// Loading renamings must come first, so the detector knows which regions changed before
		// contents and shallow entities are filled in for matched pairs.
		prepareRegionsForRefactoringDetection();
		refactoringDetector.markIfRefactoredAndSetLastChangeTimestamp(unmatchedRegions.newRegions);
		temporaryDataIndex.setRefactoringDetector(commit, parentBranch, refactoringDetector);
	}

	/**
	 * Removes all matched old regions from the clone index, updates the index of change regions and the method
	 * infos and persists the unmatched regions.
	 */
	private void persistResults() throws StorageException {
		for (MatchRegion oldRegion : unmatchedRegions.oldRegions) {
			if (oldRegion.isMatched()) {
				matchRegionCloneIndex.removeRegion(commit.getBranchName(), parentBranch, oldRegion);
			}
			// Runs for every old region, matched or not, so moved methods lose their method info
			// under the old path.
			removeOldMethodInfos(oldRegion);
		}

		PairList<String, ChangeRegions> newChangeValues = determineNewChangeValues();
		if (!newChangeValues.isEmpty()) {
			newCodeChangeIndex.setValues(newChangeValues);
		}

		// Deleted keys are removed after the new values are set, so a deleted path that a matched
		// region also wrote to ends up removed.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			newCodeChangeIndex.removeValues(contentDelta.getDeletedKeysAsStrings());
		}
		persistMethodInfos();
		persistUnmatchedRegions();
	}

	private void removeOldMethodInfos(MatchRegion oldRegion) throws StorageException {
		if (oldRegion.hasMoved() && !isEmptyMethodRegion(oldRegion)) {
			newMethodInfoIndex.removeMethodInfos(oldRegion.getUniformPath(), List.of(toOffsetRegion(oldRegion)));
		}
	}

	private void persistMethodInfos() throws StorageException {
		MethodInfoForRegionCreator methodInfoCreator = new MethodInfoForRegionCreator(commit);
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (isEmptyMethodRegion(newRegion)) {
				continue;
			}

			// A method info is written only when the region changed in this revision or moved.
			// Unchanged methods keep the entry they already have.
			if (newRegion.getLastChangeTimestamp() == timestamp || newRegion.hasMoved()) {
				newMethodInfoIndex.setMethodInfo(newRegion.getUniformPath(), toOffsetRegion(newRegion),
						methodInfoCreator.createMethodInfoForParents(newRegion, List.of(createPredecessor(newRegion))));
			}
		}
	}

	/**
	 * Returns the predecessor of the new region in the parent commit: its match with the match's method info from the
	 * old method info index. Without a match (or method info) the method counts as created at the current timestamp
	 * and gets a dummy predecessor.
	 */
	private MatchedRegionWrapper createPredecessor(MatchRegion newRegion) throws StorageException {
		if (!newRegion.isMatched()) {
			return new MatchedRegionWrapper(null, false, parentCommit);
		}
		MatchRegion oldRegion = newRegion.getMatch();
		MethodInfo oldMethodInfo = oldMethodInfoIndex.getMethodInfo(oldRegion.getUniformPath(), oldRegion);
		return new MatchedRegionWrapper(oldRegion, oldMethodInfo, newRegion.getLastChangeTimestamp() != timestamp,
				parentCommit);
	}

	/** Returns the offsets of the given region, as the method info index keys the methods of a file. */
	private static OffsetBasedRegion toOffsetRegion(MatchRegion region) {
		return new OffsetBasedRegion(region.getStart(), region.getEnd());
	}

	/**
	 * A method region without children, such as an abstract or interface method, gets no method
	 * info.
	 */
	private static boolean isEmptyMethodRegion(MatchRegion region) {
		return region instanceof MethodMatchRegion && !((MethodMatchRegion) region).hasChildren();
	}

	private PairList<String, ChangeRegions> determineNewChangeValues() throws StorageException {
		PairList<String, ChangeRegions> newChangeValues = new PairList<>();

		// Paths of matched new regions are added even when their file did not change in this
		// delta, because matches can span runs when regions were left unmatched earlier.
		Set<String> updatePaths = new HashSet<>(contentDelta.getAddedOrChangedKeysAsStrings());

		ListMap<String, MatchRegion> byUniformPath = new ListMap<>();
		for (MatchRegion newRegion : unmatchedRegions.newRegions) {
			if (newRegion.isMatched()) {
				updatePaths.add(newRegion.getUniformPath());
			}
			byUniformPath.add(newRegion.getUniformPath(), newRegion);
		}

		Map<String, ChangeRegions> existingChangeRegions = fetchExistingChangeRegions(updatePaths);

		for (String path : updatePaths) {
			ChangeRegions changeRegions = createOrUpdateChangeRegions(existingChangeRegions.get(path),
					byUniformPath.getCollection(path));
			newChangeValues.add(path, changeRegions);
		}
		return newChangeValues;
	}


	/**
	 * Incorporates new regions into the old change regions if these were created at the current timestamp or later,
	 * otherwise creates fresh change regions.
	 */
	private ChangeRegions createOrUpdateChangeRegions(ChangeRegions oldChangeRegions,
			List<MatchRegion> newRegions) {
		// A path can be in updatePaths with no new regions at all, for example a changed file with
		// no methods left. It then gets empty change regions.
		if (newRegions == null) {
			newRegions = CollectionUtils.emptyList();
		}

		// change regions already created for this timestamp, update them
		if (oldChangeRegions != null && oldChangeRegions.getCreationTimestamp() >= timestamp) {
			for (MatchRegion region : newRegions) {
				oldChangeRegions
						.replaceRegion(new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
			}
			return oldChangeRegions;
		}

		// create fresh change regions
		ChangeRegions result = new ChangeRegions(timestamp);
		for (MatchRegion region : newRegions) {
			result.getRegions().add(
					new ChangeRegion(region.getStart(), region.getEnd(), region.getLastChangeTimestamp()));
		}
		// Regions are collected in traversal order across files and runs, so they are sorted
		// before storing.
		result.sortRegions();

		return result;
	}


	/**
	 * Fetches the existing change regions in the current code change index and returns them
	 * in a map by their uniform paths.
	 */
	private Map<String, ChangeRegions> fetchExistingChangeRegions(Set<String> paths) throws StorageException {
		List<String> pathsList = new ArrayList<>(paths);
		List<ChangeRegions> existingChangeRegionsList = newCodeChangeIndex.getValues(pathsList);
		Map<String, ChangeRegions> existingChangeRegions = new HashMap<>();

		// getValues returns one entry per requested path, with null for paths not yet in the
		// index; those are left out of the map.
		for (int i = 0; i < pathsList.size(); i++) {
			if (existingChangeRegionsList.get(i) != null) {
				existingChangeRegions.put(pathsList.get(i), existingChangeRegionsList.get(i));
			}
		}
		return existingChangeRegions;
	}

	/**
	 * For all methods that need a refactorings detection run this gets missing contents and shallow entities from the
	 * current {@link #newContentIndex} for new regions and the {@link #oldContentIndex} for old regions.
	 */
	private void prepareRegionsForRefactoringDetection() throws StorageException {
		// Both members of each matched pair need content for refactoring detection, and
		// ensureRegionsHaveContent also loads the content of the partner.
		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.newRegions, MatchRegion::isMatched), true);
		ensureRegionsHaveContent(CollectionUtils.filter(unmatchedRegions.oldRegions, MatchRegion::isMatched), false);
		// A new region's own entities come from the new content index and its match's from the old
		// one; the old-region call swaps the indexes for the same reason.
		ensureMethodsHaveShallowEntities(unmatchedRegions.newRegions, newContentIndex, oldContentIndex);
		ensureMethodsHaveShallowEntities(unmatchedRegions.oldRegions, oldContentIndex, newContentIndex);
	}

	/**
	 * For the given {@link MatchRegion}s and their matches, makes sure that their {@link MatchRegionContent} is set.
	 * The contents are retrieved from the temporary data index, those of the given (new or old) regions and of their
	 * matches (on the other side) in one batch each.
	 */
	private void ensureRegionsHaveContent(List<MatchRegion> regions, boolean isNew) throws StorageException {
		List<MatchRegion> incompleteRegions = new ArrayList<>();
		List<MatchRegion> incompleteMatches = new ArrayList<>();
		for (MatchRegion region : regions) {
			if (!region.hasContent()) {
				incompleteRegions.add(region);
				// also load the content of the match, if missing
				if (region.isMatched() && !region.getMatch().hasContent()) {
					incompleteMatches.add(region.getMatch());
				}
			}
		}
		loadRegionContent(incompleteRegions, isNew);
		loadRegionContent(incompleteMatches, !isNew);
	}

	private void loadRegionContent(List<MatchRegion> incompleteRegions, boolean isNew) throws StorageException {
		if (incompleteRegions.isEmpty()) {
			return;
		}

		List<MatchRegionContent> contents = temporaryDataIndex.getContentForRegions(commit.getBranchName(),
				parentBranch, incompleteRegions, isNew);
		for (int i = 0; i < incompleteRegions.size(); i++) {
			// Contents come back in the order of incompleteRegions, one for each region, and are
			// assigned by position.
			incompleteRegions.get(i).setContent(contents.get(i));
		}
	}

	/**
	 * For the given {@link MatchRegion}s, makes sure that their {@link MatchRegionContent} has a {@link ShallowEntity}
	 * set.
	 * The {@link ShallowEntity}s are retrieved from the given content index. For better performance, all shallow
	 * entities are fetched in a single batch.
	 */
	private static void ensureMethodsHaveShallowEntities(List<MatchRegion> regions,
			TokenElementIndex contentIndex, TokenElementIndex matchContentIndex) throws StorageException {
		List<MethodMatchRegion> incompleteMethods = new ArrayList<>();
		List<MethodMatchRegion> incompleteMatchedMethods = new ArrayList<>();
		for (MatchRegion region : regions) {
			if (region.isMatched() && region instanceof MethodMatchRegion) {
				MethodMatchRegion method = (MethodMatchRegion) region;
				addMethodIfIncomplete(method, incompleteMethods);
				// A method region is assumed to be matched only to another method region; any
				// other match type would fail this cast.
				MethodMatchRegion matchedMethod = method.getMatch();
				addMethodIfIncomplete(matchedMethod, incompleteMatchedMethods);
			}
		}
		loadShallowEntities(contentIndex, incompleteMethods);
		loadShallowEntities(matchContentIndex, incompleteMatchedMethods);
	}

	private static void addMethodIfIncomplete(MethodMatchRegion method, List<MethodMatchRegion> incompleteMethods) {
		MethodMatchRegionContent methodRegionContent = method.getContent();
		// Only methods with a known entity path but no loaded entity are fetched. Regions without
		// a path cannot be resolved anyway.
		if (methodRegionContent.getPathToEntity() != null && methodRegionContent.getEntity() == null) {
			incompleteMethods.add(method);
		}
	}

	private static void loadShallowEntities(TokenElementIndex contentIndex,
			List<MethodMatchRegion> incompleteMethods) throws StorageException {
		if (incompleteMethods.isEmpty()) {
			return;
		}

		// Each file is fetched once even if many of its methods are incomplete, for example three
		// methods in one file need one lookup.
		List<String> distinctUniformPaths = incompleteMethods.stream()
				.map(MatchRegion::getUniformPath)
				.distinct()
				.collect(Collectors.toList());
		List<TokenElementInfo> contents = contentIndex.getValues(distinctUniformPaths);
		HashMap<String, List<ShallowEntity>> rawShallowEntitiesForUniformPath = new HashMap<>();
		for (int i = 0; i < distinctUniformPaths.size(); i++) {
			rawShallowEntitiesForUniformPath.put(distinctUniformPaths.get(i), contents.get(i).getRawShallowEntities());
		}

		for (int i = 0; i < incompleteMethods.size(); i++) {
			MethodMatchRegion method = incompleteMethods.get(i);
			MethodMatchRegionContent content = method.getContent();
			ShallowEntity entity = ShallowEntityTraversalUtils.getEntityFromListWithKey(
					rawShallowEntitiesForUniformPath.get(method.getUniformPath()), content.getPathToEntity());
			// The entity path was recorded from this file's content, so a missing entity means
			// index and region disagree, and the assertion fails.
			CCSMAssert.isNotNull(entity,
					"Could not find entity " + content.getPathToEntity() + " in file " + method.getUniformPath());
			content.setEntity(entity);
		}
	}

	/**
	 * Persist the unmatched regions with new content if needed.
	 * And removes matched regions.
	 */
	private void persistUnmatchedRegions() throws StorageException {
		// Content is written before matched regions are removed, so that shouldBePersisted can
		// still choose among matched and unmatched regions.
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch,
				CollectionUtils.filter(unmatchedRegions.newRegions, MatchRegion::shouldBePersisted), true);
		temporaryDataIndex.setContentForRegions(commit.getBranchName(), parentBranch,
				CollectionUtils.filter(unmatchedRegions.oldRegions, MatchRegion::shouldBePersisted), false);

		unmatchedRegions.removeMatchedRegions();
		temporaryDataIndex.setUnmatchedRegions(commit.getBranchName(), parentBranch, unmatchedRegions);
	}

}
