package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.jetbrains.annotations.Nullable;

/** Instances of this class represent a merge request. */
@ExportToTypeScript
public class MergeRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty(value = "identifier")
	public final MergeRequestIdentifier identifier;

	@JsonProperty(value = "status")
	public final EMergeRequestStatus status;

	@JsonProperty(value = "title")
	public final String title;

	@JsonProperty(value = "sourceBranch")
	public final String sourceBranch;

	@JsonProperty(value = "sourceHead")
	public final String sourceHead;

	@JsonProperty(value = "targetBranch")
	public final String targetBranch;

	@JsonProperty(value = "url")
	public final String url;

	/** Merge requests in these states are kept in the index. All others should be removed from it. */
	private static final EnumSet<EMergeRequestStatus> STATES_STORED_IN_MERGE_REQUEST_INDEX = EnumSet
			.of(EMergeRequestStatus.OPEN, EMergeRequestStatus.MERGED);

	/** Constructor. */
	public MergeRequest(MergeRequestIdentifier identifier, EMergeRequestStatus status, String title,
			MergeRequestProvider.SourceBranchAndCommit sourceBranchAndCommit, String targetBranch, String url) {
		this.identifier = identifier;
		this.status = status;
		this.title = title;
		this.sourceBranch = sourceBranchAndCommit.sourceBranchName;
		this.sourceHead = sourceBranchAndCommit.sourceCommitHash;
		this.targetBranch = targetBranch;
		this.url = url;
	}

	/** Returns the merge request id. */
	public long getId() {
		return identifier.id;
	}

	/** Returns the merge request's title. */
	public String getTitle() {
		return title;
	}

	/** Returns the merge request's source branch. */
	public String getSourceBranch() {
		return sourceBranch;
	}

	/** Returns the merge request's target branch. */
	public String getTargetBranch() {
		return targetBranch;
	}

	/** Returns the merge request's repository name. */
	public String getRepositoryName() {
		return identifier.repositoryName;
	}

	/** Returns the url of the merge request. */
	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return identifier.toString();
	}

	/**
	 * Returns true if entries for this merge request should be deleted from the index. Is only the case for merge
	 * requests in states other than OPEN and MERGED.
	 */
	public boolean shouldBeRemovedFromIndex() {
		return !STATES_STORED_IN_MERGE_REQUEST_INDEX.contains(status);
	}

	/**
	 * Returns a comparator for the given field or null if the field is unknown.
	 */
	@Nullable
	public static Comparator<MergeRequest> getComparatorForField(String sortBy) {
		// A null sortBy makes this switch throw a NullPointerException rather than return null.
		switch (sortBy) {
			case "title":
				// These comparators are not null-safe, so a null title, branch or url throws
				// during sorting.
				return Comparator.comparing(MergeRequest::getTitle);
			case "id":
				// getId returns a primitive long, which is boxed here before it is compared.
				return Comparator.comparing(MergeRequest::getId);
			case "sourceBranch":
				return Comparator.comparing(MergeRequest::getSourceBranch);
			case "targetBranch":
				return Comparator.comparing(MergeRequest::getTargetBranch);
			case "url":
				return Comparator.comparing(MergeRequest::getUrl);
		}
		// Unknown fields fall through to null, so callers must check before sorting; status is not
		// sortable.
		return null;
	}

	/**
	 * Merge requests are considered the same if all of the following things are the same: <br>
	 * 1) identifier (repository and merge request ID), <br>
	 * 2) source branch, <br>
	 * 3) source branch head, <br>
	 * 4) target branch <br>
	 * If any of these is different, it is considered a new merge request.
	 */
	@Override
	public boolean equals(Object mergeRequestObject) {
		if (this == mergeRequestObject) {
			return true;
		}
		if (mergeRequestObject == null || getClass() != mergeRequestObject.getClass()) {
			return false;
		}
		MergeRequest mergeRequest = (MergeRequest) mergeRequestObject;
		// Title, status and url are left out, so a change in only those fields still compares
		// equal. The fields used must stay in step with hashCode.
		return identifier.equals(mergeRequest.identifier) && sourceBranch.equals(mergeRequest.sourceBranch)
				&& sourceHead.equals(mergeRequest.sourceHead) && targetBranch.equals(mergeRequest.targetBranch);
	}

	@Override
	public int hashCode() {
		return Objects.hash(identifier, sourceBranch, sourceHead, targetBranch);
	}
}
