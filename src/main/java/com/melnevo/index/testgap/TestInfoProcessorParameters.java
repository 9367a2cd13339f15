package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The parameters shared by the steps that update the test information (the {@link MethodLastTestedIndex}) of a commit:
 * the commit, the current method infos and their delta, the new last-tested index to write, and for each parent commit
 * the old last-tested index with the last update timestamps of the coverage partitions at that parent.
 */
public class TestInfoProcessorParameters {

	/** The commit being processed. */
	public final CommitDescriptor commit;

	/** The method infos of the commit. */
	private final MethodInfoIndex methodInfoIndex;

	/** The delta of the method infos in the commit. */
	private final MethodInfoDelta methodInfoDelta;

	/** The last-tested index of the commit, which is written. */
	private final MethodLastTestedIndex newLastTestedIndex;

	/** The last-tested indexes of the parent commits. */
	private final MethodLastTestedIndex[] oldLastTestedIndexes;

	/**
	 * For each of the {@link #oldLastTestedIndexes} (same position), the last update timestamps of the coverage
	 * partitions at that parent.
	 */
	private final List<Map<String, Long>> oldPartitionToLastUpdateMaps;

	/** Constructor. */
	public TestInfoProcessorParameters(CommitDescriptor commit, MethodInfoIndex methodInfoIndex,
			MethodInfoDelta methodInfoDelta, MethodLastTestedIndex newLastTestedIndex,
			MethodLastTestedIndex[] oldLastTestedIndexes, List<Map<String, Long>> oldPartitionToLastUpdateMaps) {
		this.commit = commit;
		this.methodInfoIndex = methodInfoIndex;
		this.methodInfoDelta = methodInfoDelta;
		this.newLastTestedIndex = newLastTestedIndex;
		this.oldLastTestedIndexes = oldLastTestedIndexes;
		this.oldPartitionToLastUpdateMaps = new ArrayList<>(oldPartitionToLastUpdateMaps);
	}

	/** Returns the method infos of the commit. */
	public MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/** Returns the delta of the method infos in the commit. */
	public MethodInfoDelta getMethodInfoDelta() {
		return methodInfoDelta;
	}

	/** Returns the last-tested index of the commit, which is written. */
	public MethodLastTestedIndex getNewLastTestedIndex() {
		return newLastTestedIndex;
	}

	/** Returns the last-tested indexes of the parent commits. */
	public MethodLastTestedIndex[] getOldLastTestedIndexes() {
		return oldLastTestedIndexes;
	}

	/** Returns the last update timestamps of the partitions for the old last-tested index at the given position. */
	public Map<String, Long> getOldPartitionToLastUpdateMap(int index) {
		return oldPartitionToLastUpdateMaps.get(index);
	}

	/** Returns the last update timestamps of the partitions for all old last-tested indexes, by position. */
	public List<Map<String, Long>> getAllOldPartitionToLastUpdateMaps() {
		return oldPartitionToLastUpdateMaps;
	}
}
