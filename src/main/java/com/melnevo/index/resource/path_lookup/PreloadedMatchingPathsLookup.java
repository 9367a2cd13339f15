/*
 * Answers path look-ups from an in-memory trie that is built once at construction from every entry
 * of the path lookup index. Each key in the trie maps to the list of index values collected under
 * it. lookupPath first tries an exact key that has a single value. Otherwise it scans all keys
 * sharing the reversed file name and lets LongestMatchingSuffixPathsCollector pick the longest
 * suffix match. lookupSuffix, lookupBestPath and lookupAllPaths all build on lookupPath. Results
 * are memoized in three concurrent maps that are never cleared, so answers reflect the index as it
 * was when the instance was created.
 */
package com.melnevo.index.resource.path_lookup;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.tree.Trie;

/**
 * Implementation of {@link IMatchingPathsLookup} that preloads the complete uniform path index and responds to requests
 * based on that data. This makes the path look-up basically independent of the size of the index, at the cost of
 * increased memory usage.
 */
public class PreloadedMatchingPathsLookup implements IMatchingPathsLookup {

	/**
	 * This threshold is passed unchanged to
	 * PathLookupUtils.determinePlausibleAndHighestScoringMatch when choosing the best path.
	 */
	private final double pathSuffixSizeRatioThreshold;

	/**
	 * A trie filled with all paths of the path lookup index, keyed by their normalized, reversed paths.
	 */
	private final Trie<ImmutableList<String>> pathsByNormalizedReversedPaths = new Trie<>();

	/**
	 * This cache is keyed by the raw requested path, not its normalized reversed form, so
	 * differently spelled inputs get separate entries; empty results are cached too.
	 */
	private final ConcurrentMap<String, Optional<Pair<String, ImmutableList<String>>>> lookupResultsByNormalizedReversedPaths = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, Optional<String>> lookupPathBestMatchCache = new ConcurrentHashMap<>();
	private final ConcurrentMap<String, ImmutableList<String>> lookupAllPathsCache = new ConcurrentHashMap<>();

	private PreloadedMatchingPathsLookup(IPathLookupIndex pathLookupIndex, double pathSuffixSizeRatioThreshold) throws StorageException {
		this.pathSuffixSizeRatioThreshold = pathSuffixSizeRatioThreshold;

		Map<String, List<String>> collectorMap = new HashMap<>();
		// The values are collected per key into lists, and the trie then stores each list as an
		// immutable copy.
		pathLookupIndex.getEntries().forEach((key, value) -> {
			collectorMap.putIfAbsent(key, new ArrayList<>());
			collectorMap.get(key).add(value);
		});

		for (Map.Entry<String, List<String>> entry : collectorMap.entrySet()) {
			pathsByNormalizedReversedPaths.put(entry.getKey(), ImmutableList.copyOf(entry.getValue()));
		}
	}

	/**
	 * Preloads the contents of the given index and returns an initialized path lookup instance.
	 */
	public static PreloadedMatchingPathsLookup createFrom(IPathLookupIndex pathLookupIndex, double pathSuffixSizeRatioThreshold) throws StorageException {
		return new PreloadedMatchingPathsLookup(pathLookupIndex, pathSuffixSizeRatioThreshold);
	}

	@Override
	public ImmutableList<String> lookupSuffix(String suffix) {
		if (suffix == null) {
			return ImmutableList.of();
		}

		Optional<Pair<String, ImmutableList<String>>> longestSuffixMatch = lookupPath(suffix);
		// A match is accepted only if the matched path ends with the suffix, ignoring case. For
		// example, the suffix "b/C.java" accepts "a/b/c.java" but not a match of just "c.java".
		if (!longestSuffixMatch.isEmpty() && longestSuffixMatch.get().getFirst().toLowerCase()
				.endsWith(suffix.toLowerCase())) {
			return longestSuffixMatch.get().getSecond();
		}

		return ImmutableList.of();
	}

	@Override
	public Optional<Pair<String, ImmutableList<String>>> lookupPath(String path) {
		if (path == null) {
			return Optional.empty();
		}

		// A cached Optional, even an empty one, is returned as is, and null means this path was
		// not looked up yet. Get and put are separate steps, so two threads may both compute the
		// same path.
		Optional<Pair<String, ImmutableList<String>>> cacheLookupResult = this.lookupResultsByNormalizedReversedPaths.get(path);
		if (cacheLookupResult != null) {
			return cacheLookupResult;
		}

		String normalizedPathReversed = PathLookupUtils.normalizeAndReversePathEnsureEnding(path);
		Optional<Pair<String, ImmutableList<String>>> result = this.lookupPath(path, normalizedPathReversed);
		this.lookupResultsByNormalizedReversedPaths.put(path, result);

		return result;
	}

	private Optional<Pair<String, ImmutableList<String>>> lookupPath(String path, String normalizedPathReversed) {
		// Shortcut for paths that are contained in the trie and map to exactly one path. All other cases fall
		// through to the longest-suffix look-up below.
		if (pathsByNormalizedReversedPaths.containsKey(normalizedPathReversed)) {
			List<String> matchingPaths = pathsByNormalizedReversedPaths.get(normalizedPathReversed);
			if (matchingPaths.size() == 1) {
				String matchedSuffix = matchingPaths.getFirst();
				return Optional.of(Pair.createPair(matchedSuffix, ImmutableList.of(matchedSuffix)));
			}
		}

		// The reversed path begins with the reversed file name, so the prefix runs up to and
		// including the first slash. With no slash, indexOf gives -1, the substring is (0, 0) and
		// the prefix is empty, which matches every key.
		String reversedFileNameWithSlash =
				normalizedPathReversed.substring(0, normalizedPathReversed.indexOf('/') + 1);

		// Collect all entries sharing the reversed file name, sorted by their keys
		NavigableMap<String, ImmutableList<String>> matchingPaths = new ConcurrentSkipListMap<>();
		pathsByNormalizedReversedPaths.streamValuesWithPrefix(reversedFileNameWithSlash)
				.forEach(entry -> matchingPaths.put(entry.getKey(), entry.getValue()));

		// This guard also requires the smallest collected key to carry the file-name prefix before
		// any scan.
		if (!matchingPaths.isEmpty() &&
				matchingPaths.firstEntry().getKey().startsWith(reversedFileNameWithSlash)) {

			LongestMatchingSuffixPathsCollector longestMatchingSuffixPathsCollector =
					new LongestMatchingSuffixPathsCollector(normalizedPathReversed);
			for (Map.Entry<String, ImmutableList<String>> entry : matchingPaths.entrySet()) {
				// A true result from collectPath ends the scan, and the remaining keys are not
				// offered.
				if (longestMatchingSuffixPathsCollector.collectPath(entry.getKey(), entry.getValue())) {
					break;
				}
			}

			return longestMatchingSuffixPathsCollector.getLookupResult(path);
		} else {
			return Optional.empty();
		}
	}

	@Override
	public Optional<String> lookupBestPath(String pathFromReport) {
		return lookupBestPath(pathFromReport, null);
	}

	@Override
	public Optional<String> lookupBestPath(String pathFromReport,
										   @Nullable IPathMatchingPlausibilityCheck plausibilityCheck) {
		// Only look-ups without a plausibility check are cached, since the check affects the result.
		if (plausibilityCheck != null) {
			return lookupBestPathAtomic(pathFromReport, plausibilityCheck);
		}
		// computeIfAbsent stores an empty Optional like a found one, so a path with no best match
		// is not looked up again.
		return lookupPathBestMatchCache.computeIfAbsent(pathFromReport,
				s -> lookupBestPathAtomic(s, plausibilityCheck));
	}

	private Optional<String> lookupBestPathAtomic(String pathFromReport,
												  @Nullable IPathMatchingPlausibilityCheck plausibilityCheck) {
		Optional<String> value = Optional.empty();
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(pathFromReport);
		if (lookupResultOptional.isPresent()) {
			// The check passed here may be null, which is the cached case from lookupBestPath.
			value = PathLookupUtils.determinePlausibleAndHighestScoringMatch(pathFromReport,
					lookupResultOptional.get(), plausibilityCheck, pathSuffixSizeRatioThreshold);
		}
		return value;
	}

	@Override
	public ImmutableList<String> lookupAllPaths(String pathFromReport) {
		// Empty lists are cached too, so unmatched paths are answered from the map on later calls.
		return lookupAllPathsCache.computeIfAbsent(pathFromReport, this::lookupAllPathsAtomic);
	}

	private ImmutableList<String> lookupAllPathsAtomic(String pathFromReport) {
		Optional<Pair<String, ImmutableList<String>>> lookupResultOptional = lookupPath(pathFromReport);
		if (lookupResultOptional.isEmpty()) {
			return ImmutableList.of();
		}
		// Every candidate of the lookupPath result is returned, not a single best one.
		return lookupResultOptional.get().getSecond();
	}
}
