package com.melnevo.index.admin.instance_comparison.snapshot_creation.comparison_contributors;

import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonDiffEntry;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.LineBasedDiffer;

/**
 * Represents a contribution for an inter-instance comparison. One instance of this class contains the corresponding
 * data for both sides (local and remote) of a comparison. {@link #computeComparisonResult(InstanceComparisonContributionBase)}
 * produces the final comparison result.
 */
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The default text to write when a value does not exist in one of the compared instances. */
	public static final String NOT_FOUND = "<not found>";

	/**
	 * The contributor which created this input.
	 */
	protected final String contributor;

	/** Constructor. */
	public InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/**
	 * Computes the comparison result based on this input and the given other input.
	 */
	public abstract InstanceComparisonResultBase computeComparisonResult(
			InstanceComparisonContributionBase other);

	/** Returns the contributor which created this comparison contribution. */
	public String getContributor() {
		return contributor;
	}

	/** Getter. */
	public abstract Map<String, String> getValues();

	/** Computes the diffs of all keys contained in both the local and remote values whose values differ. */
	public static List<InstanceComparisonDiffEntry> computeDiffs(Map<String, String> localValues,
																 Map<String, String> remoteValues) {
		List<String> diffKeys = CollectionUtils
				.sort(CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()));
		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>();
		LineBasedDiffer lineBasedDiffer = new LineBasedDiffer(false);
		for (String key : diffKeys) {
			String localValue = localValues.get(key);
			String remoteValue = remoteValues.get(key);
			// Equal values produce no entry. Only differing values get a line-based diff.
			if (!localValue.equals(remoteValue)) {
				diffs.add(new InstanceComparisonDiffEntry(
						key, localValue, remoteValue, lineBasedDiffer.performDiff(localValue, remoteValue)));
			}
		}
		return diffs;
	}

	/**
	 * Determines all keys that are exclusively part of the values to keep and computes the result list by mapping
	 * their values to the resulting diff entries, on the local or remote side depending on keepLocal.
	 */
	protected static List<InstanceComparisonDiffEntry> computeOnlyInOneInstance(Map<String, String> valuesToKeep,
																				Map<String, String> valuesToSubtract, boolean keepLocal) {
		List<String> onlyInInstanceToKeepKeys = CollectionUtils
				.sort(CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()));
		List<InstanceComparisonDiffEntry> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());
		for (String key : onlyInInstanceToKeepKeys) {
			if (keepLocal) {
				diffs.add(new InstanceComparisonDiffEntry(key, valuesToKeep.get(key), NOT_FOUND));
			} else {
				diffs.add(new InstanceComparisonDiffEntry(key, NOT_FOUND, valuesToKeep.get(key)));
			}

		}
		return diffs;
	}

	/**
	 * Returns a key that identifies this contribution. The key is unique per class of this object.
	 */
	public String makeContributionKey() {
		return contributor + "#" + getClass();
	}
}
