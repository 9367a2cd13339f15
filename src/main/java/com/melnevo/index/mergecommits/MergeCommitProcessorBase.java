package com.melnevo.index.mergecommits;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IStringKeyIndex;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for merging index entries of merge commits.
 */
public abstract class MergeCommitProcessorBase<T> extends SolmeRioProcessorBase {

	/**
	 * The commit of the revision currently processed. Only used to determine whether the current commit is a merge
	 * commit.
	 */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/**
	 * The repository log index delta.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "delta", description = "The repository log index delta.")
	public KeyDelta repositoryLogDelta;

	/** Merges all parent indexes into the consolidated merge commit index. */
	@Override
	public Void process() throws SolmeRioException {
		if (!isMergeCommit()) {
			return null;
		}

		IStringKeyIndex<T>[] parentIndexes = getParentIndexes();
		IStringKeyIndex<T> targetIndex = getTargetIndex();

		PairList<String, T> allEntries = new PairList<>();
		// Starts at 1 because index 0 is the merge commit's own index (see getParentIndexes); only
		// parent entries are merged into the target.
		for (int i = 1; i < parentIndexes.length; i++) {
			allEntries.addAll(parentIndexes[i].getAllEntries());
		}
		// Keys that occur in several parents are combined through merge, in parent order.
		targetIndex.setOrMergeValues(allEntries, (this::merge));

		return null;
	}

	/** Returns <code>true</code> iff the current commit is a merge commit. */
	private boolean isMergeCommit() {
		if (commit instanceof ParentedCommitDescriptor) {
			return ((ParentedCommitDescriptor) commit).isMergeCommit();
		}
		return false;
	}

	/**
	 * Returns all parent commit indexes. In regular merge index input installations, index inputs are used that
	 * provide indexes that are empty if the commit itself does not have the index, but its parent had. In merge
	 * installations, commit indexes are used as inputs. The first index is for the merge commit itself, which is empty
	 * when processing the first merge commit after migrating to the merge commit installation. All following indexes
	 * are the indexes of the parents.
	 */
	protected abstract IStringKeyIndex<T>[] getParentIndexes();

	/**
	 * Returns the index to merge the value of the parent indexes into. See {@link #getParentIndexes()} for an
	 * explanation of the merge commit indexes.
	 */
	protected abstract IStringKeyIndex<T> getTargetIndex();

	/** Merges the parent values to single value. */
	protected abstract T merge(T first, T second);

}
