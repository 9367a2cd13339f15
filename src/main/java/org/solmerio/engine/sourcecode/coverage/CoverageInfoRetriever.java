package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CaseInsensitiveMap;

/** Stores coverage info by (qualifiedSourceName, coverageInfoEntry) pairs. */
public class CoverageInfoRetriever {

	/** Line coverage per qualified element name. */
	private final Map<String, LineCoverageInfo> lineCoverage;

	/** Probe coverage per qualified element name. */
	private final Map<String, ProbeCoverageInfo> probeCoverage;

	/** Container for each testwise span. Keyed by test execution path. */
	private final Map<String, TestInfoContainer> testwiseCoverage;

	/** The executable units per uniform path. */
	private final Map<String, ExecutionUnit> executableUnits;

    /** The coverage units */
    private final Map<String, CoverageUnitContainer> coverageUnits;

	/** Constructor. Creates case insensitive maps. */
	public CoverageInfoRetriever() {
		// The default is case-insensitive lookup for line and probe coverage.
		this(false);
	}

	/** Constructor. With parameter one can determine if maps are case sensitive or not. */
	public CoverageInfoRetriever(boolean caseSensitive) {
		// Only the line and probe maps follow the flag. The testwise, execution unit and coverage
		// unit maps are always case-sensitive.
		if (caseSensitive) {
			lineCoverage = new HashMap<>();
			probeCoverage = new HashMap<>();
		} else {
			lineCoverage = new CaseInsensitiveMap<>();
			probeCoverage = new CaseInsensitiveMap<>();
		}
		testwiseCoverage = new HashMap<>();
		executableUnits = new HashMap<>();
		coverageUnits = new HashMap<>();
	}

	/** Returns {@link LineCoverageInfo} for the provided element. */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String qualifiedSourceName) {
		// Creates and registers an entry on first request. Later calls return the same instance,
		// which callers fill in place.
		return lineCoverage.computeIfAbsent(qualifiedSourceName, k -> new LineCoverageInfo(false));
	}

	/** Returns {@link ProbeCoverageInfo} for the provided element. */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String qualifiedSourceName) {
		return probeCoverage.computeIfAbsent(qualifiedSourceName, k -> new ProbeCoverageInfo(true));
	}

    /** Gets or creates the testwise coverage info for the given test path */
    public TestInfoContainer createTestwiseCoverageInfo(String testExecutionPath) {
        // The key is passed to the constructor, so each container knows its own test path.
        return testwiseCoverage.computeIfAbsent(testExecutionPath, TestInfoContainer::new);
    }

    /** Creates or gets the execution unit for the given path */
    public ExecutionUnit createExecutionUnit(String executionUnitUniformPath) {
        return executableUnits.computeIfAbsent(executionUnitUniformPath, ExecutionUnit::new);
    }

    /**
     * Creates or returns the {@link CoverageUnitContainer} for the given
     * <code>coverageUnitPath</code>.
     */
    public CoverageUnitContainer createCoverageUnitContainer(String coverageUnitPath) {
        return coverageUnits.computeIfAbsent(coverageUnitPath, k -> new CoverageUnitContainer());
    }

    /** Returns all entity names in this container. */
	public Set<String> getAllPaths() {
        Set<String> reportPaths = new HashSet<>();
        reportPaths.addAll(lineCoverage.keySet());
        reportPaths.addAll(probeCoverage.keySet());
        // The result includes file paths inside coverage units but not testwise or execution unit
        // keys. It is a new set, so changing it leaves the maps untouched.
        reportPaths.addAll(coverageUnits.values().stream().flatMap(v -> v.getCoverageInfo().getCoverage().keySet().stream()).collect(Collectors.toSet()));
        return reportPaths;
	}

    /**
     * Returns the internal map itself, so changes made through it alter this retriever.
     */
    public Map<String, LineCoverageInfo> getAllLineCoverage() {
        return lineCoverage;
    }

    public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
        return probeCoverage;
    }

    public Map<String, TestInfoContainer> getAllTestwiseCoverage() {
        return testwiseCoverage;
    }

    public Map<String, ExecutionUnit> getAllExecutionUnits() {
        return executableUnits;
    }

    public Map<String, CoverageUnitContainer> getAllCoverageUnits() {
        return coverageUnits;
    }
}
