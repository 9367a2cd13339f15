package com.melnevo.index.blacklisting;

import com.melnevo.index.mergecommits.MergeCommitProcessorBase;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.persistence.index.IStringKeyIndex;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Processor to merge findings blacklist in code merge situations. */
@ASolmeRioProcessor(description = "Merges blacklist info in code merges.")
public class FindingsBlacklistMerger extends MergeCommitProcessorBase<FindingBlacklistInfo> {
	/** The blacklist index of the merge parent branches */
	private FindingBlacklistIndex[] blacklistMergeParentIndexes;

	/** The blacklist index of the target branch */
	private FindingBlacklistIndex blacklistMergeTargetBranchIndex;

	/** The references to the blacklist indexes. */
	@ASolmeRioParameter(name = "finding-blacklist", minOccurrences = 1, maxOccurrences = 1, description = "The reference to the blacklist indexes.")
	public void setBlacklistIndexes(
			@ASolmeRioAttribute(name = "rw-index", description = "The index of the target branch.")
			FindingBlacklistIndex blacklistMergeTargetBranchIndex,

			@ASolmeRioAttribute(name = "r-all-parent-indexes", description = "All parent branches.")
			FindingBlacklistIndex[] blacklistMergeParentIndexes) {

		this.blacklistMergeParentIndexes = blacklistMergeParentIndexes;
		this.blacklistMergeTargetBranchIndex = blacklistMergeTargetBranchIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected IStringKeyIndex<FindingBlacklistInfo>[] getParentIndexes() {
		return blacklistMergeParentIndexes;
	}

	/** {@inheritDoc} */
	@Override
	protected IStringKeyIndex<FindingBlacklistInfo> getTargetIndex() {
		return blacklistMergeTargetBranchIndex;
	}

	/**
	 * {@inheritDoc}
	 *
	 * Selects the newer finding blacklist information.
	 */
	@Override
	protected FindingBlacklistInfo merge(FindingBlacklistInfo oldValue, FindingBlacklistInfo newValue) {
		// Strictly greater, so on equal timestamps the old value is kept. Both values are assumed
		// non-null here.
		if (newValue.getTimestamp() > oldValue.getTimestamp()) {
			return newValue;
		}

		return oldValue;
	}

}
