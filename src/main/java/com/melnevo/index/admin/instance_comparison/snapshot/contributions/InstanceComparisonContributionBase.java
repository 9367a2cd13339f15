package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison_computation.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes an abstract base class of a contribution to the instance
 * comparison containing data about a single aspect of an instance or project.
 * <p>
 * Contributions are described by serializable classes that are inherited from
 * this class. The contribution can both be computed on the local instance and
 * the remote instance. Each contribution can compute its comparison result
 * using the other local and remote instance data.
 * <p>
 * The local and remote contributions, the accepted comparison deviations and
 * the global storage system are made available via the ComparisonContext (see
 * below), which is used to compute the comparison between contributions.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@IndexValueClass
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Subclasses use this name in their JSON creator parameters, so it must match the property on
	 * the contributor field or deserialization loses the contributor name.
	 */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/**
	 * Placeholder value for keys that are not present in one of the two
	 * compared instances.
	 */
	public static final String NOT_FOUND = "<not found>";

	/** Name of the contributor that computed this data. */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	/** The project this contribution was computed for. */
	public abstract String getProject();

	/**
	 * Constructs this base object with the relevant metadata.
	 */
	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/**
	 * Compares the provided other contribution (computed earlier on a remote
	 * instance) with this contribution.
	 * 
	 * NOTE: The provided context may encompass data from unrelated contributors
	 * as well!
	 */
	public abstract InstanceComparisonResultBase computeComparisonResult(
			InstanceComparisonContributionBase otherContribution, ComparisonContext comparisonContext);

	/**
	 * Data class to make different resources that might be needed to compute
	 * these contributions available.
	 */
	public static final class ComparisonContext {

		private final Collection<? extends InstanceComparisonContributionBase> localContributions;

		private final Collection<? extends InstanceComparisonContributionBase> remoteContributions;

		private final AcceptedComparisonDeviations acceptedComparisonDeviations;

		private final GlobalStorageSystem globalStorageSystem;

		public ComparisonContext(Collection<? extends InstanceComparisonContributionBase> localContributions,
				Collection<? extends InstanceComparisonContributionBase> remoteContributions,
				AcceptedComparisonDeviations acceptedComparisonDeviations, GlobalStorageSystem globalStorageSystem) {
			this.localContributions = localContributions;
			this.remoteContributions = remoteContributions;
			this.acceptedComparisonDeviations = acceptedComparisonDeviations;
			this.globalStorageSystem = globalStorageSystem;
		}

		/**
		 * Returns the local {@link InstanceComparisonContributionBase} of the
		 * given type, or an empty optional if there is none.
		 */
		public <T extends InstanceComparisonContributionBase> Optional<T> getLocalContribution(
				Class<T> contributionType) {
			return getContributionByType(localContributions, contributionType);
		}

		/**
		 * Returns the remote {@link InstanceComparisonContributionBase} of the
		 * given type, or an empty optional if there is none.
		 */
		public <T extends InstanceComparisonContributionBase> Optional<T> getRemoteContribution(
				Class<T> contributionType) {
			return getContributionByType(remoteContributions, contributionType);
		}

		/**
		 * @see AcceptedComparisonDeviations#getAcceptedComparisonDeviation(String)
		 */
		public double getAcceptedComparisonDeviation(String comparisonKey) {
			return acceptedComparisonDeviations.getAcceptedComparisonDeviation(comparisonKey);
		}

		public GlobalStorageSystem getGlobalStorageSystem() {
			return globalStorageSystem;
		}

		private static <T extends InstanceComparisonContributionBase> Optional<T> getContributionByType(
				Collection<? extends InstanceComparisonContributionBase> contributions,
				Class<T> contributionType) {
			// Returns the first instance of the requested type in collection order, including
			// subclasses of it; a second contribution of the same type is never seen.
			return contributions.stream().filter(contributionType::isInstance).map(contributionType::cast).findFirst();
		}
	}

	/**
	 * Accepted deviations per comparison key, with regex patterns and a default
	 * value as fallback.
	 */
	public static class AcceptedComparisonDeviations {

		/**
		 * Empty accepted comparison deviations to use as default value.
		 */
		public static final AcceptedComparisonDeviations EMPTY = new AcceptedComparisonDeviations(0,
				Collections.emptyMap(), PairList.emptyPairList());

		/**
		 * Default value if no key or pattern matches.
		 */
		private final double defaultValue;

		private final Map<String, Double> acceptedComparisonDeviations;

		private final PairList<Pattern, Double> acceptedPatternComparisonDeviations;

		public AcceptedComparisonDeviations(double defaultValue, Map<String, Double> acceptedComparisonDeviations,
				PairList<Pattern, Double> acceptedPatternComparisonDeviations) {
			this.defaultValue = defaultValue;
			// The map and pattern list are copied, so later changes to the caller's collections do
			// not alter the accepted deviations.
			this.acceptedComparisonDeviations = new HashMap<>(acceptedComparisonDeviations);
			this.acceptedPatternComparisonDeviations = new PairList<>(acceptedPatternComparisonDeviations);
		}

		/**
		 * Returns the accepted deviation for the given key. Keys that exactly
		 * match or match against one of the regex values have precedence over
		 * the default value.
		 */
		public double getAcceptedComparisonDeviation(String key) {
			// An exact key match wins over any pattern, even when a pattern would also match the
			// key.
			Double acceptedDeviation = acceptedComparisonDeviations.get(key);
			if (acceptedDeviation != null) {
				return acceptedDeviation;
			}
			// Patterns are tried in list order and the first one whose regex is found anywhere in
			// the key wins, so put more specific patterns first; find() means a pattern without
			// anchors also matches a substring.
			for (Pair<Pattern, Double> pair : acceptedPatternComparisonDeviations) {
				if (pair.getFirst().matcher(key).find()) {
					return pair.getSecond();
				}
			}
			return defaultValue;
		}
	}

	/** Getter. */
	public String getContributor() {
		return contributor;
	}

	/**
	 * Each contribution defines the values that will be compared between remote
	 * and local instance, mapped by their comparison key.
	 */
	public abstract Map<String, ? extends IInstanceComparisonValue> getValues(ComparisonContext context);

	/**
	 * Computes the differences for all keys that are present in both the local
	 * and the remote contribution, skipping excluded keys.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote, ComparisonContext context) {
		// Both sides are normalized with the same stable-key rule before intersecting; if two raw
		// keys collapse to the same stable key, the one put last silently replaces the other.
		Map<String, ? extends IInstanceComparisonValue> localValues = withStableComparisonKeys(local.getValues(context));
		Map<String, ? extends IInstanceComparisonValue> remoteValues = withStableComparisonKeys(
				remote.getValues(context));
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>();

		// Sorting with the number-aware comparator gives a deterministic diff order, e.g. "item2"
		// before "item10".
		List<String> diffKeys = CollectionUtils.sort(
				CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()),
				NumbersAwareStringComparator.INSTANCE);
		for (String stableKey : diffKeys) {
			if (isExcludedComparisonKey(stableKey)) {
				continue;
			}

			IInstanceComparisonValue localValue = localValues.get(stableKey);
			IInstanceComparisonValue remoteValue = remoteValues.get(stableKey);

			// The local value is the receiver and the remote value the argument; the true flag
			// marks the local side as the one being kept.
			localValue.computeDifference(remoteValue, true, context).ifPresent(diffs::add);
		}
		return diffs;
	}

	private static Map<String, ? extends IInstanceComparisonValue> withStableComparisonKeys(
			Map<String, ? extends IInstanceComparisonValue> comparisonValues) {
		Map<String, IInstanceComparisonValue> dataWithStableKeys = new HashMap<>();
		// Values are re-keyed into a new HashMap, so the caller's map is not changed.
		comparisonValues.forEach((key, value) -> dataWithStableKeys.put(getStableComparisonKey(key), value));
		return dataWithStableKeys;
	}

	/**
	 * Computes the diff entries {@link InstanceComparisonDiffEntryBase} for all
	 * values that are contained in the given toKeep contribution and not in the
	 * given toSubtract contribution.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(InstanceComparisonContributionBase toKeep,
			InstanceComparisonContributionBase toSubtract, boolean keepLocal, ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> valuesToKeep = withStableComparisonKeys(toKeep.getValues(context));
		Map<String, ? extends IInstanceComparisonValue> valuesToSubtract = withStableComparisonKeys(
				toSubtract.getValues(context));

		List<String> onlyInInstanceToKeepKeys = CollectionUtils
				.sort(CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()),
						NumbersAwareStringComparator.INSTANCE);

		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());

		for (String key : onlyInInstanceToKeepKeys) {
			// A null partner means the key exists on only one side; keepLocal tells the value
			// which side that is.
			valuesToKeep.get(key).computeDifference(null, keepLocal, context).ifPresent(diffs::add);
		}
		// Only the one-sided results pass through excludeIrrelevantEntries; computeDiffs applies
		// isExcludedComparisonKey instead.
		return excludeIrrelevantEntries(diffs);
	}

	/**
	 * Subclasses can manually exclude certain difference entries, such as meta
	 * data.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(List<InstanceComparisonDiffEntryBase<?>> diffs) {
		return diffs;
	}

	/**
	 * Subclasses can define additional keys that are irrelevant and should be
	 * ignored when computing differences between instances.
	 */
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return false;
	}

	/**
	 * Removes non-stable parts from comparison keys. For keys containing an
	 * analysis group, only the code scope identifier (the part before the first
	 * dot) and the part after the analysis group marker are kept.
	 */
	protected static String getStableComparisonKey(String comparisonKey) {
		// Example: "scope.x.analysisGroup.a.analysisGroup.b" becomes "scope.analysisGroup.b",
		// because the first dot-separated part and the text after the last marker are kept.
		if (comparisonKey.contains(".analysisGroup.")) {
			String codeScopeIdentifier = StringUtils.getFirstPart(comparisonKey, ".");
			return codeScopeIdentifier + ".analysisGroup."
					+ StringUtils.getLastPart(comparisonKey, ".analysisGroup.");
		}
		return comparisonKey;
	}

	/**
	 * The unique name to store the contribution into the snapshot.
	 */
	public String makeContributionKey() {
		// The class name is part of the key, so two contribution types from the same contributor
		// name stay distinct in the snapshot.
		return contributor + "#" + getClass();
	}
}
