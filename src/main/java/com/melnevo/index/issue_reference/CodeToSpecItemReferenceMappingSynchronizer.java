/*
 * Finds spec item ids in source comments using a configured regular expression. For each id, it
 * records which code entity the comment belongs to and which test, if any, encloses it. execute
 * first preloads a map from file and start offset to test uniform path for the added or changed
 * files, then collects issue references; the overridden per-comment hook turns each matching
 * comment into a SpecItemCodeReference grouped by spec item id. Finally it stores the issue
 * references, removes stale values, writes the code references into SpecItemCodeReferenceIndex,
 * and records changed and removed ids in the history index with the commit timestamp.
 */
package com.melnevo.index.issue_reference;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.comment_analysis.Comment;
import com.melnevo.index.requirements_tracing.index.SpecItemUnmanagedKeysHistoryIndex;
import com.melnevo.index.resource.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/**
 * Step that uses an {@link IssueReferenceIndex} to find references from spec items to source code. It does so by
 * looking for spec item ids inside comments in source code. These are then analyzed to find out which code entity they
 * belong to. This info is used to update the {@link SpecItemCodeReferenceIndex}.
 */
public class CodeToSpecItemReferenceMappingSynchronizer extends CodeToReferenceMappingSynchronizerBase {

	private final static Logger LOGGER = LogManager.getLogger();

	public static final String SPEC_ITEM_ID_PATTERN_PARAMETER = "spec-item-id-pattern";

	/**
	 * Compiled anew on every execute. A value that is not a valid regular expression makes execute
	 * fail with PatternSyntaxException before anything is stored.
	 */
	@StepParameter(SPEC_ITEM_ID_PATTERN_PARAMETER)
	private String specItemIdPatternParameter;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemCodeReferenceIndex specItemCodeReferenceIndex;

	/**
	 * Index state of the previous revision, used to find spec ids that the changed files
	 * referenced before this commit.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private IssueReferenceIndex oldIssueReferenceIndex;

	/**
	 * Used only in preloadTests, to find the test paths contained in the changed files.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CodeToTestPathsMapIndex codeToTestPathsMapIndex;

	/**
	 * Used only in preloadTests, to fetch the source locations of those tests in one batch.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TestImplementationIndex testImplementationIndex;

	/**
	 * Receives the updated entries and the removed ids after each store, together with the commit
	 * timestamp.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemUnmanagedKeysHistoryIndex specItemUnmanagedKeysHistoryIndex;

	/**
	 * Collects this run's new code references per spec id. addCodeReferenceIntoMap fills it and
	 * storeCodeReferences consumes it, so it must be complete before storing.
	 */
	private final Map<MelnevoIssueId, List<SpecItemCodeReference>> codeReferencesByIssueReferenceId = new HashMap<>();

	/**
	 * Added to the comment token's line number when a code reference is stored; for example, a
	 * token line of 41 is stored as 42.
	 */
	private static final int LINE_NUMBER_OFFSET = 1;

	/**
	 * Keyed by file uniform path and the test's raw start offset, with the test's uniform path as
	 * value. It is rebuilt at the start of each execute.
	 */
	private TwoDimHashMap<String, Integer, String> testsByFileAndStartOffset;

	@Override
	public void execute() throws SolmeRioException {
		Pattern specItemIdPattern = Pattern.compile(specItemIdPatternParameter);
		// Tests are preloaded first because findTestUniformPath reads this map while comment
		// references are turned into code references.
		testsByFileAndStartOffset = preloadTests(contentDelta.getAddedOrChangedKeysAsStrings());
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences =
				getUniformPathsIssueReferences(specItemIdPattern);

		// Storing code references comes last because it reads codeReferencesByIssueReferenceId,
		// which the comment hook fills.
		storeIssueReferences(uniformPathsWithIssueReferences);
		removeValuesFromIssueReferenceIndex();
		storeCodeReferences();
	}

	@Override
	protected EIssueReferenceType getIssueReferenceType() {
		return EIssueReferenceType.SPEC_ITEM;
	}

	/** Preloads all tests for the updated and added code elements. */
	private TwoDimHashMap<String, Integer, String> preloadTests(List<String> uniformPaths) throws StorageException {
		var testsByFileAndStartOffset = new TwoDimHashMap<String, Integer, String>();
		List<String> allPotentialTests = codeToTestPathsMapIndex.getFlatListOfContainedTestPaths(uniformPaths);
		List<TestImplementation> allTestImplementations =
				testImplementationIndex.getTestImplementations(allPotentialTests);
		// Walks both lists in step, so the i-th implementation belongs to the i-th test path. A
		// null implementation is logged, and that test is left out of the map.
		CollectionUtils.forEach(allPotentialTests, allTestImplementations, (testUniformPath, testImplementation) -> {
			if (testImplementation == null) {
				LOGGER.error("No test details found for " + testUniformPath + "!");
			} else {
				// The key uses the test's own location, which is what findTestUniformPath compares
				// against entity start offsets.
				testsByFileAndStartOffset.putValue(testImplementation.getLocation().getUniformPath(),
						testImplementation.getLocation().getRawStartOffset(), testUniformPath);
			}
		});
		return testsByFileAndStartOffset;
	}

	@Override
	protected void createIssueReferenceForIssueReferenceIdInComment(String issueReferenceId, String uniformPath,
																	Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
																	Comment comment, List<ShallowEntity> entities,
																	List<ShallowEntity> nonPreprocessedEntities) {
		// The issue reference is created before the entity check below. A comment whose entities
		// cannot be determined is therefore still recorded as an issue reference but gets no code
		// reference.
		createIssueReference(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset());

		CommentEntities commentEntities = mapCommentToEntity(entities, nonPreprocessedEntities, comment, uniformPath);
		// Both entities are required because each stored SpecItemCodeReference holds one from the
		// preprocessed and one from the non-preprocessed entity list.
		if (commentEntities.commentEntity == null || commentEntities.nonPreprocessedCommentEntity == null) {
			return;
		}

		// May be null when no enclosing test is known, in which case the reference is stored with
		// a null test path.
		String testUniformPath = findTestUniformPath(uniformPath, commentEntities.commentEntity);

		addCodeReferenceIntoMap(issueReferenceId, uniformPath, regionsByReferenceId, comment.getToken().getOffset(),
				comment.getToken().getLineNumber() + LINE_NUMBER_OFFSET, testUniformPath, commentEntities);
	}

	/**
	 * Returns the uniform path of a test that is either within of the provided comment entity itself or one of its
	 * parents within the hierarchy. Returns null if no such test can be found.
	 */
	private String findTestUniformPath(String uniformPath, ShallowEntity commentEntity) {
		// Checks the comment entity first and then its parents, skipping MODULE entities even if a
		// test starts at the same offset. For example, if an entity starting at offset 120 is a
		// key for this file, that test path is returned; otherwise the search moves on to the
		// entity's parent.
		return ShallowEntityTraversalUtils.findEntityOrParentEntity(commentEntity,
						entity -> entity.getType() != EShallowEntityType.MODULE &&
								testsByFileAndStartOffset.containsKey(uniformPath, entity.getStartOffset()))
				.map(shallowEntity -> testsByFileAndStartOffset.getValue(uniformPath, shallowEntity.getStartOffset()))
				.orElse(null);
	}

	/**
	 * Maps the given comment to an entity and non-preprocessed entity.
	 */
	private static CommentEntities mapCommentToEntity(List<ShallowEntity> entities,
													  List<ShallowEntity> nonPreprocessedEntities,
													  Comment currentComment, String uniformPath) {
		// Both lookups use the same comment token, once against the regular entity list and once
		// against the non-preprocessed one, so either result may be null independently.
		ShallowEntity commentEntity =
				SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(), entities, uniformPath);
		ShallowEntity nonPreprocessedCommentEntity =
				SpecItemEntityExtractor.getSpecItemEntity(currentComment.getToken(), nonPreprocessedEntities,
						uniformPath);
		return new CommentEntities(commentEntity, nonPreprocessedCommentEntity);
	}

	/** Adds an entry for this spec item to the code references list */
	private void addCodeReferenceIntoMap(String issueReferenceId, String uniformPath,
										 Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
										 int commentOffset, int commentLineNumber,
										 String testUniformPath, CommentEntities commentEntities) {
		// The key combines connectorId with the raw id, so ids from different connectors stay
		// apart. Several comments for one id accumulate in the same list.
		List<SpecItemCodeReference> codeReferences =
				codeReferencesByIssueReferenceId.computeIfAbsent(
						new MelnevoIssueId(connectorId, issueReferenceId), key -> new ArrayList<>());

		// The stored region is the first one listed for this id in regionsByReferenceId, paired
		// with the comment's offset.
		codeReferences.add(new SpecItemCodeReference(
				uniformPath,
				SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(commentEntities.commentEntity),
				SpecItemCodeReference.ReferencedShallowEntity.fromShallowEntity(
						commentEntities.nonPreprocessedCommentEntity),
				Pair.createPair(commentOffset, regionsByReferenceId.get(issueReferenceId).get(0)),
				commentLineNumber,
				testUniformPath
		));
	}

	/**
	 * Updates {@link SpecItemCodeReferenceIndex} with the new {@link SpecItemCodeReference}s and records the changed
	 * entries in the {@link SpecItemUnmanagedKeysHistoryIndex}.
	 */
	private void storeCodeReferences() throws StorageException {
		// Uses all keys of the delta, not just the added or changed keys used in preloadTests.
		List<String> updatedUniformPaths = contentDelta.getAllKeysAsStrings();

		// The old index will have the file before the commit and thus all requirements reference in those paths.
		// Gives all requirement ids that are part of the updated code elements.
		Set<MelnevoIssueId> specItemIdsThatNeedUpdate =
				oldIssueReferenceIndex.getIssueReferences(updatedUniformPaths).stream()
						.filter(Objects::nonNull)
						.flatMap(Collection::stream)
						.filter(this::referenceIsFromThisSynchronizer)
						.map(IssueReference::getId)
						.collect(Collectors.toSet());

		// Adds ids newly referenced in this run, so the update covers both ids that lost
		// references and ids that gained them.
		specItemIdsThatNeedUpdate.addAll(codeReferencesByIssueReferenceId.keySet());

		// The returned set holds the ids whose reference lists became empty and were removed from
		// the index.
		Set<String> removedIds = specItemCodeReferenceIndex.updateSpecItemCodeReferences(new HashSet<>(
						updatedUniformPaths), new ArrayList<>(specItemIdsThatNeedUpdate),
				codeReferencesByIssueReferenceId);

		// Reads the merged entries back after the update, so the history receives full reference
		// lists rather than only this run's additions.
		Map<String, List<SpecItemCodeReference>> updatedEntries =
				specItemCodeReferenceIndex.getSpecItemCodeReferencesBySpecItemIds(specItemIdsThatNeedUpdate.stream()
						.map(MelnevoIssueId::getInternalId).collect(Collectors.toSet()));

		// The history index needs the commit timestamp for storing historic information.
		Long timestamp = getSchedulingCommit().getTimestamp();
		specItemUnmanagedKeysHistoryIndex.updateEntries(updatedEntries, timestamp, removedIds);
	}

	/**
	 * Pairs the entities found for one comment in the preprocessed and non-preprocessed entity
	 * lists; either field may be null.
	 */
	private static class CommentEntities {

		private final ShallowEntity commentEntity;
		private final ShallowEntity nonPreprocessedCommentEntity;

		public CommentEntities(ShallowEntity commentEntity, ShallowEntity nonPreprocessedCommentEntity) {
			this.commentEntity = commentEntity;
			this.nonPreprocessedCommentEntity = nonPreprocessedCommentEntity;
		}
	}
}
