/*
 * Turns architecture uploads from a batch of commit tree nodes into token elements of the content
 * index. Each node's upload info is folded into one ArchitectureChangeSquasher, with an uploaded
 * path marked as an edit when it already existed at the parent commit in the raw upload store. The
 * squashed per-path changes are then checked against the content index and written as history
 * entries, log file entries, content values and removals. Finally one repository log entry with
 * add, edit and delete counts is written for the current commit, using the message and user of the
 * last node's upload.
 */
package com.melnevo.index.architecture.external;

import com.melnevo.index.architecture.external.ArchitectureChangeSquasher.UniformPathChange;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.UploadedArchitectureTokenElementDetail;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Takes the reported architectures in new revisions and persists them as token
 * elements in the content index.
 */
@ASolmeRioProcessor
public class ExternalArchitectureUploadPersister extends ExternalUploadPersisterBase<ArchitectureUploadInfo> {

	private static final String REVISION_PREFIX = "Architecture Analysis";

	@ASolmeRioFieldParameter(parameter = "content", attribute = "rw-index")
	public TokenElementIndex contentIndex;

	@ASolmeRioFieldParameter(parameter = "external-architecture-uploads", attribute = "raw-store")
	public IStore externalArchitectureUploadRawStore;

	private CommitTreeIndex commitTreeIndex;

	/** Sets the commit tree index; the delta must not be empty. */
	@ASolmeRioParameter(name = "external-architecture-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// Scheduling with an empty delta fails here; the delta is only checked, not stored.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");

		this.commitTreeIndex = commitTreeIndex;
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Ends up holding the upload info of the last node; it stays null when the node list is
		// empty, and then no repository log entry is written.
		ArchitectureUploadInfo uploadInfo = null;
		ArchitectureChangeSquasher architectureChangeSquasher = new ArchitectureChangeSquasher();

		for (ICommitTreeNode node : commitTreeNodes) {
			uploadInfo = getExternalUploadIndex(node).getCommitInfo();
			processUploadInfo(uploadInfo, architectureChangeSquasher, node);
		}

		// All nodes are squashed before anything is stored, so the index writes see only the
		// combined change per path.
		storeSquashedChanges(architectureChangeSquasher);

		if (uploadInfo != null) {
			// Write Revision
			CounterSet<ERepositoryChangeType> counterSet = new CounterSet<ERepositoryChangeType>(CollectionUtils
					.map(architectureChangeSquasher.getOperationsByPath().values(),
							UniformPathChange::getRepositoryChangeType));
			writeRepositoryLogEntry(currentCommit, REVISION_PREFIX, uploadInfo.getMessage(),
					uploadInfo.getUsername(), counterSet.getValue(ERepositoryChangeType.ADD),
					counterSet.getValue(ERepositoryChangeType.EDIT), counterSet.getValue(ERepositoryChangeType.DELETE));
		}
	}

	private void storeSquashedChanges(ArchitectureChangeSquasher architectureChangeSquasher) throws SolmeRioException {
		Map<UniformPath, UniformPathChange> operationsByPath = architectureChangeSquasher.getOperationsByPath();
		PairList<UniformPath, ElementHistoryEntry> historyValues = new PairList<>(operationsByPath.size());
		List<RepositoryLogFileEntry> logFileEntries = new ArrayList<>(operationsByPath.size());
		PairList<String, TokenElementInfo> contentValues = new PairList<>();
		List<UniformPath> removedContentElements = new ArrayList<>();

		// Loads the content index entries for all touched paths once, so each existence check
		// below reads from this cache.
		TokenElementIndexCache tokenIndexCache = createTokenIndexCache(operationsByPath);

		for (Map.Entry<UniformPath, UniformPathChange> entry : operationsByPath.entrySet()) {
			UniformPath uniformPath = entry.getKey();
			UniformPathChange uniformPathChange = entry.getValue();
			ERepositoryChangeType changeType = uniformPathChange.getRepositoryChangeType();
			boolean isDelete = changeType == ERepositoryChangeType.DELETE;
			// Existence is judged against the content index as it was before this batch, not
			// against the upload store.
			boolean architectureExists = tokenIndexCache.getTokenElementInfo(uniformPath) != null;
			String uniformPathAsString = uniformPath.toString();

			// History and log file entries are recorded for every squashed path, even when the
			// content change below is ignored.
			historyValues.add(uniformPath, new ElementHistoryEntry(changeType, currentCommit));
			logFileEntries.add(new RepositoryLogFileEntry(currentCommit, uniformPathAsString, isDelete));

			// Deletes take effect only for elements present in the content index, adds never
			// overwrite an existing element, and edits or adds of new paths write fresh token
			// elements.
			if (isDelete) {
				if (architectureExists) {
					removedContentElements.add(uniformPath);
				} else {
					getLogger().warn("Ignored attempt to delete non-existing architecture: " + uniformPath);
				}
			} else if (changeType == ERepositoryChangeType.ADD && architectureExists) {
				getLogger().warn("Ignored attempt to overwrite repository architecture with path " + uniformPath);
			} else {
				contentValues.add(uniformPathAsString, createTokenElement(uniformPathAsString, uniformPathChange));
			}
		}

		// All collected writes happen together at the end, so a SolmeRioException from
		// createTokenElement leaves the indexes without any of this batch's writes.
		persistSquashedChanges(historyValues, logFileEntries, contentValues, removedContentElements);
	}

	private TokenElementIndexCache createTokenIndexCache(
			Map<UniformPath, UniformPathChange> operationsByPath)
			throws StorageException {
		return new TokenElementIndexCache(contentIndex, new ArrayList<>(operationsByPath.keySet()));
	}

	private void persistSquashedChanges(PairList<UniformPath, ElementHistoryEntry> historyValues,
			List<RepositoryLogFileEntry> logFileEntries, PairList<String, TokenElementInfo> contentValues,
			List<UniformPath> removedContentElements) throws StorageException {
		// Log file and history entries go first, then content values are set before removals; no
		// path appears in both content lists because each path takes exactly one branch of the
		// loop.
		logFileIndex.insertEntries(logFileEntries);
		elementHistoryIndex.setValues(UniformPathCompatibilityUtil.convertPairList(historyValues));

		contentIndex.setValues(contentValues);
		contentIndex.removeValues(UniformPathCompatibilityUtil.asUniformPathStrings(removedContentElements));
	}

	private static TokenElementInfo createTokenElement(String uniformPathAsString,
			UniformPathChange uniformPathChange) throws SolmeRioException {
		CCSMAssert.isFalse(uniformPathChange.getRepositoryChangeType() == ERepositoryChangeType.DELETE,
				"Cannot create token element for deleted path");
		// A non-delete change must carry content; otherwise the whole batch fails with
		// SolmeRioException.
		if (uniformPathChange.getContent().isPresent()) {
			String content = uniformPathChange.getContent().get();
			// The uploaded text is preprocessed locally as an XML token element tagged with an
			// uploaded architecture detail.
			return TokenElementInfo.createWithLocalPreprocessing(uniformPathAsString, ELanguage.XML, content,
					CollectionUtils.emptyList(), Collections.singletonList(new UploadedArchitectureTokenElementDetail()));
		}
		throw new SolmeRioException("Content was null for " + uniformPathAsString + " (Change: "
				+ uniformPathChange.getRepositoryChangeType() + ")");
	}

	private void processUploadInfo(ArchitectureUploadInfo uploadInfo,
			ArchitectureChangeSquasher architectureChangeSquasher, ICommitTreeNode commitTreeNode)
			throws SolmeRioException {
		// Reads the raw store's commit record for this node's branch and original timestamp, which
		// yields the parent commit name.
		BranchCommitInfo commitInfo = getBranchCommitInfo(commitTreeNode);
		Set<String> existingArchitectures = getExistingArchitectures(commitInfo);

		List<String> uniformPaths = uploadInfo.getUniformPaths();
		Set<String> editedArchitectures = new HashSet<String>(uniformPaths);
		// Only uploaded paths that already existed at the parent commit count as edits; the rest
		// are reported as additions.
		editedArchitectures.retainAll(existingArchitectures);

		// Paths and architecture contents are parallel lists matched by index, which the upload
		// info constructor backs by requiring equal sizes.
		for (int i = 0; i < uniformPaths.size(); i++) {
			String architectureXml = uploadInfo.getArchitectures().get(i);

			String uniformPath = uniformPaths.get(i);
			architectureChangeSquasher.reportAddOrEdit(UniformPathCompatibilityUtil.convert(uniformPath),
					architectureXml, editedArchitectures.contains(uniformPath));
		}
		// Deletions are reported after the adds and edits of the same upload, so the squasher sees
		// them in that order.
		uploadInfo.getDeletedArchitectures().stream().map(UniformPathCompatibilityUtil::convert)
				.forEach(architectureChangeSquasher::reportDelete);
	}

	private BranchCommitInfo getBranchCommitInfo(ICommitTreeNode commitTreeNode) throws StorageException {
		byte[] commitName = BranchedStoreUtils.createCommitName(commitTreeNode.getRevision().getBranchName(),
				commitTreeNode.getOriginalTimestamp());
		return BranchedStoreUtils.readCommit(commitName, externalArchitectureUploadRawStore);
	}

	@Override
	protected String getRepositoryIdentifier() {
		return ExternalArchitectureUploadChangeRetriever.REPOSITORY_IDENTIFIER;
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	private Set<String> getExistingArchitectures(BranchCommitInfo commitInfo) throws StorageException {
		// With no parent commit nothing existed before, so every uploaded path counts as an
		// addition.
		if (commitInfo.getParentCommitName() == null) {
			return new HashSet<>();
		}

		// Reads the path set as it was stored at the parent commit, by viewing the raw store
		// through that commit.
		ExternalArchitectureUploadIndex externalArchitectureUploadPrevIndex = createExternalUploadIndex(
				new BranchCommitReadingStore(externalArchitectureUploadRawStore, commitInfo.getParentCommitName()));
		return new HashSet<>(externalArchitectureUploadPrevIndex.getAllArchitecturePaths());
	}

	@Override
	protected IStore getExternalUploadRawStore() {
		return externalArchitectureUploadRawStore;
	}

	@Override
	protected ExternalArchitectureUploadIndex getExternalUploadIndex(ICommitTreeNode node) throws StorageException {
		return (ExternalArchitectureUploadIndex) super.getExternalUploadIndex(node);
	}

	@Override
	protected ExternalArchitectureUploadIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		// Returns the architecture subclass so callers here can use getAllArchitecturePaths on it.
		return new ExternalArchitectureUploadIndex(store);
	}
}
