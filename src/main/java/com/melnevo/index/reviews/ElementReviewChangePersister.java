/*
 * Turns review-status uploads into index data. For each commit tree node handed in by the base
 * class, it reads the uploaded ElementReviewCommit and collects one ElementReviewStatus per
 * upload. It writes them all to the review status index in a single setValues call, then records
 * one repository log entry plus file entries. The upload store and commit tree index arrive as
 * engine parameters, and setCommitTreeAndDelta must run first so that getCommitTreeIndex returns a
 * non-null index.
 */
package com.melnevo.index.reviews;

import com.melnevo.index.external.ExternalUploadIndexBase;
import com.melnevo.index.external.update.ExternalUploadPersisterBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/** Reads the review upload changes and persists them into the respective index. */
@ASolmeRioProcessor(description = "Reads review commits and persists them into the respective index.")
public class ElementReviewChangePersister
		extends ExternalUploadPersisterBase<ElementReviewCommit> {

	/** The index storing the review status per uniform path */
	@ASolmeRioFieldParameter(parameter = "review-status", attribute = "rw-index")
	public ElementReviewStatusIndex reviewStatusIndex;

	/** The index storing the raw uploaded data for the element reviews */
	@ASolmeRioFieldParameter(parameter = "element-review-uploads", attribute = "raw-store")
	public IStore uploadIndexRawStore;

	/**
	 * Set only through setCommitTreeAndDelta, so it stays null until the engine calls that method.
	 */
	private CommitTreeIndex commitTreeIndex;

	@ASolmeRioParameter(name = "element-review-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {
		// The delta is only checked, not kept; an empty delta fails the assertion before the index
		// is stored.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	@Override
	protected IStore getExternalUploadRawStore() {
		return this.uploadIndexRawStore;
	}

	@Override
	protected ExternalUploadIndexBase<ElementReviewCommit> createExternalUploadIndex(
			BranchCommitReadingStore branchCommitReadingStore) {
		// Wraps the branch-aware reading store so upload data is read in the context of the node's
		// commit.
		return new ElementReviewUploadIndex(branchCommitReadingStore);
	}

	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// No nodes means no index write and no log entry.
		if (commitTreeNodes.isEmpty()) {
			return;
		}

		// Fetch the review data for each node
		String user = null;
		PairList<String, ElementReviewStatus> reviewStatusValues = new PairList<>();
		Set<String> uniformPaths = new HashSet<>();
		String message = "Code Review:";
		for (ICommitTreeNode node : commitTreeNodes) {
			ElementReviewCommit commitInfo = getExternalUploadIndex(node).getCommitInfo();
			if (user == null) {
				// The user of the first upload is used for the log entry
				user = commitInfo.getUser();
			}

			// The set removes duplicate paths for the file entries and for the count passed to the
			// log entry. reviewStatusValues still keeps one pair per upload, including repeated
			// paths.
			uniformPaths.add(commitInfo.getUniformPath());
			reviewStatusValues.add(commitInfo.getUniformPath(), new ElementReviewStatus(commitInfo.getReviewStatus(), commitInfo.getUser(), commitInfo.getTimestamp()));
			// Each upload appends its element name and readable status, so two uploads give "Code
			// Review: A.java set to 'Done' B.java set to 'In review'".
			message += " " + UniformPathUtils.getElementName(commitInfo.getUniformPath())
					+ " set to '" + commitInfo.getReviewStatus().getReadableName() + "'";

		}

		// Put all review data into the index at once
		reviewStatusIndex.setValues(reviewStatusValues);

		// Write a repository log entry for the uploads
		writeRepositoryLogEntry(currentCommit, "code-review", message, user, 0, uniformPaths.size(), 0);
		writeRepositoryLogFileEntries(currentCommit, uniformPaths, Collections.emptyList());
	}

	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return this.commitTreeIndex;
	}

	@Override
	protected String getRepositoryIdentifier() {
		// Uses the retriever's identifier, so both processors refer to the same repository.
		return ElementReviewChangeRetriever.REPOSITORY_IDENTIFIER;
	}
}
