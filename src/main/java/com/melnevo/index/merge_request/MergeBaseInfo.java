package com.melnevo.index.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;

/** Encapsulates the data we need for computing the merge result of two commits. */
public class MergeBaseInfo implements Serializable {

	/**
	 * Instances are stored through Java serialization in the cache index, so changing fields needs
	 * a new version here.
	 */
	private static final long serialVersionUID = 1L;

	/** The merge base of the two merge commits. */
	@JsonProperty(value = "mergeBase")
	public final CommitDescriptor mergeBase;

	/**
	 * The non-merge child of the merge base in the source commit's history if the parent computation was successful.
	 */
	@JsonProperty(value = "oldestNonMergeChildInSourceHistory")
	public final ParentedCommitDescriptor oldestNonMergeChildInSourceHistory;

	/** The set of ancestors of source that are not ancestors of target if the parent computation was successful. */
	@JsonProperty(value = "ancestorsOfSource")
	public final Set<ParentedCommitDescriptor> ancestorsOfSource;

	/**
	 * Both last arguments are null and empty when the source is itself an ancestor of the target.
	 */
	MergeBaseInfo(CommitDescriptor mergeBase, ParentedCommitDescriptor oldestNonMergeParentOfSource,
			Set<ParentedCommitDescriptor> ancestorsOfSource) {
		this.mergeBase = mergeBase;
		this.oldestNonMergeChildInSourceHistory = oldestNonMergeParentOfSource;
		this.ancestorsOfSource = ancestorsOfSource;
	}
}
