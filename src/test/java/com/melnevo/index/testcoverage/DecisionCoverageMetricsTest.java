package com.melnevo.index.testcoverage;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.DecisionProbe;
import org.solmerio.engine.sourcecode.coverage.McDcCondition;
import org.solmerio.engine.sourcecode.coverage.ProbeCoverageInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.ProcessorRun;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * The branch and MC/DC coverage metric synchronizers, run by the processor driver with the parameters their triggers
 * of the test coverage configuration get (two coverage groups), on the decision probes of two test partitions.
 */
class DecisionCoverageMetricsTest {

	/** The source file. */
	private static final String FILE = "src/calc.c";

	/** Directory for the temporary files of the runs. */
	@TempDir
	Path temp;

	/**
	 * The decision's probes of both partitions are merged per line for the group of all partitions (both branches and
	 * both conditions reached), while the group of the unit tests counts only theirs; the coverable goals are stored
	 * once, in the partition the metric schema divides by.
	 */
	@Test
	void storesBranchAndMcDcCoverage() throws Exception {
		TokenElementIndex content = new TokenElementIndex(new InMemoryStore());
		content.setValue(FILE, TokenElementInfo.createWithLocalPreprocessing(FILE, ELanguage.CPP,
				"int max(int a, int b) {\n  if (a > 0 && b > 0) {\n    return a;\n  }\n  return b;\n}\n"));
		ProbeCoverageIndex probes = new ProbeCoverageIndex(new InMemoryStore());
		// The unit tests take the true branch once, with only a > 0 fulfilled.
		probes.setCoverageInfos("unit", PairList.from(FILE, coverage(1, 0, true, false)));
		// The system tests take the false branch three times, with only b > 0 fulfilled.
		probes.setCoverageInfos("system", PairList.from(FILE, coverage(0, 3, false, true)));

		MetricsIndex branches = run(BranchCoverageMetricSynchronizer.class, content, probes, "test-covered-branches");
		// There are two coverable branches, stored once rather than per group.
		assertThat(branches.getValue("test-coverable-branches", FILE)).isEqualTo(2.0);
		// Merged over both partitions, both branches are covered. The unit group (suffix 1) sees
		// only the true branch.
		assertThat(branches.getValue("test-covered-branches", FILE)).isEqualTo(2.0);
		assertThat(branches.getValue("test-covered-branches1", FILE)).isEqualTo(1.0);
		MetricsIndex mcdc = run(McDcCoverageMetricSynchronizer.class, content, probes, "test-covered-mcdc");
		assertThat(mcdc.getValue("test-coverable-mcdc", FILE)).isEqualTo(2.0);
		// Likewise both conditions are covered when merged, and only one for the unit tests.
		assertThat(mcdc.getValue("test-covered-mcdc", FILE)).isEqualTo(2.0);
		assertThat(mcdc.getValue("test-covered-mcdc1", FILE)).isEqualTo(1.0);
	}

	/** Returns the coverage of the decision in line 2 with the execution counts and its conditions' fulfilment. */
	private static ProbeCoverageInfo coverage(int trueCount, int falseCount, boolean first, boolean second) {
		DecisionProbe probe = new DecisionProbe(2, trueCount, falseCount);
		probe.addCondition(new McDcCondition(first, "a > 0"));
		probe.addCondition(new McDcCondition(second, "b > 0"));
		ProbeCoverageInfo info = new ProbeCoverageInfo(true);
		info.addProbe(probe);
		return info;
	}

	/**
	 * Runs the synchronizer on the changed file with the groups of all partitions and of the unit tests, which must
	 * succeed, and returns the metrics it stored.
	 */
	private MetricsIndex run(Class<?> synchronizer, TokenElementIndex content, ProbeCoverageIndex probes,
			String coveredPartition) throws Exception {
		MetricsIndex metrics = new MetricsIndex(new InMemoryStore());
		ListMap<String, Object> parameters = new ListMap<>();
		parameters.add("content.r-index", content);
		// The file comes in through the content delta. Line coverage is empty, and the probe delta
		// is empty too.
		parameters.add("content.delta", KeyDelta.fromStrings(List.of(FILE), List.of()));
		parameters.add("metrics.rw-index", metrics);
		parameters.add("line-coverage.r-index", new LineCoverageIndex(new InMemoryStore()));
		parameters.add("line-coverage.delta", KeyDelta.fromStrings(List.of(), List.of()));
		parameters.add("probe-coverage.r-index", probes);
		parameters.add("probe-coverage.delta", KeyDelta.fromStrings(List.of(), List.of()));
		// Repeated names build two groups in order. The first has pattern ".*" for all partitions,
		// and the second, with suffix 1, matches only the partition unit.
		parameters.add("coverage-group.covered-partition", coveredPartition);
		parameters.add("coverage-group.pattern", ".*");
		parameters.add("coverage-group.covered-partition", coveredPartition + "1");
		parameters.add("coverage-group.pattern", "unit");
		assertThat(ProcessorRun.run(synchronizer, parameters, temp.toFile())).isEqualTo(EInstanceState.RUN_SUCCESSFULLY);
		return metrics;
	}
}
