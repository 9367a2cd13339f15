package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/**
 * Stores the different types of coverage per path. This class is case
 * insensitive by default, but this can be turned off via a flag.
 */
public class CoverageInfoRetriever {

	/** Line coverage per path. */
	private final Map<String, LineCoverageInfo> lineCoverage;

	/** Probe coverage per path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage;

	/** Testwise line coverage per path. */
	private final Map<String, TestInfoContainer> testwiseCoverage;

	/**
	 * Creates a new retriever that is case insensitive. For case sensitive
	 * lookup use the constructor with the case sensitivity flag
	 */
	public CoverageInfoRetriever() {
		this(false);
	}
	
	/**
	 * Creates a new retriever with the given case sensitivity flag.
	 * If not case sensitive the internal maps are {@link CaseInsensitiveMap}s.
	 */
	public CoverageInfoRetriever(boolean caseSensitive) {
		// The flag affects only line and probe coverage; testwise coverage is always keyed
		// case-sensitively.
		if (caseSensitive) {
			lineCoverage = new HashMap<>();
			probeCoverage = new HashMap<>();
		} else {
			lineCoverage = new CaseInsensitiveMap<>();
			probeCoverage = new CaseInsensitiveMap<>();
		}
		testwiseCoverage = new HashMap<>();
	}

	/**
	 * Returns the {@link LineCoverageInfo} for the given path, or creates a new
	 * object if none exists yet.
	 */
	public LineCoverageInfo getOrCreateLineCoverageInfo(
			String qualifiedSourceName) {
		// New line coverage infos get false and new probe coverage infos get true as their
		// constructor argument.
		return lineCoverage.computeIfAbsent(qualifiedSourceName,
				k -> new LineCoverageInfo(false));
	}

	/**
	 * Returns the {@link ProbeCoverageInfo} for the given path, or creates a
	 * new object if none exists yet.
	 */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(
			String qualifiedSourceName) {
		return probeCoverage.computeIfAbsent(qualifiedSourceName,
				k -> new ProbeCoverageInfo(true));
	}

	/** Creates a new test coverage element. */
	public TestInfoContainer createTestwiseCoverageInfo(String testUniformPath) {
		// Despite the name, an existing container for the same path is returned rather than
		// replaced.
		return testwiseCoverage.computeIfAbsent(testUniformPath,
				TestInfoContainer::new);
	}

	/** Returns all paths that appear in the coverage report. */
	public Set<String> getAllPaths() {
		// A fresh set, so adding to it leaves the maps untouched. In case-insensitive mode, keys
		// differing only in case come from separate maps and may both appear.
		Set<String> reportPaths = new HashSet<>();
		reportPaths.addAll(lineCoverage.keySet());
		reportPaths.addAll(probeCoverage.keySet());
		reportPaths.addAll(testwiseCoverage.values().stream()
				.flatMap(v -> v.coverageInfo.getCoverage().keySet().stream())
				.collect(Collectors.toSet()));
		return reportPaths;
	}

	/** Returns the line coverage map. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		// The live map is returned, so callers can modify the stored coverage.
		return lineCoverage;
	}

	/** Returns the probe coverage map. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the test coverage map. */
	public Map<String, TestInfoContainer> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

}
