package com.melnevo.index.external.tests;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecution;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Manages all {@link ITestExecutionMetric}s and pushes test execution details to the TokenElementIndex.
 */
public class TestExecutionMetricsManager {

    private final List<ITestExecutionMetric> testExecutionMetrics = new ArrayList<>();

    /**
     * Storage for all computed test execution metrics values
     */
    private final MetricsIndex testExecutionMetricsIndex;

    public TestExecutionMetricsManager(MetricsIndex testExecutionMetricsIndex) {
        this.testExecutionMetricsIndex = testExecutionMetricsIndex;

        // The order here fixes the order of getPartitions and of the per-partition writes.
        testExecutionMetrics.add(new TestCountMetric(testExecutionMetricsIndex));
        testExecutionMetrics.add(new TestResultAssessmentMetric(testExecutionMetricsIndex));
        testExecutionMetrics.add(new TestDurationMetric(testExecutionMetricsIndex));
    }

    /** Calculates and stores, as well as returns for upload to the {@link TokenElementIndex} the test execution metrics for the provided test executions. */
    public PairList<UniformPath, TokenElementInfo> calculateAndStoreTestExecutionMetrics(CommitDescriptor commit,
                                                                                         PairList<UniformPath, TestExecutionWithPartition> testExecutions) throws SolmeRioException {
        PairList<UniformPath, TokenElementInfo> tokenElementInfos = new PairList<>();
        // Each execution yields exactly one token element, so the returned list has one entry per
        // input pair, in input order, including duplicate paths.
        for (Pair<UniformPath, TestExecutionWithPartition> pathAndExecution : testExecutions) {
            UniformPath uniformPath = pathAndExecution.getFirst();
            TestExecution testExecution = pathAndExecution.getSecond().getTestExecution();

            // The text of the token element is the formatted test result or message.
            tokenElementInfos.add(uniformPath, TokenElementInfo.createWithLocalPreprocessing(uniformPath.toString(), ELanguage.TEXT,
                    formatResult(testExecution.getResult(), testExecution.getMessage())));

            // Every metric sees every execution before anything is written, because metrics only
            // cache here and the index write happens once per metric below.
            for (ITestExecutionMetric metricComputation : testExecutionMetrics) {
                metricComputation.computeAndCacheResult(uniformPath.toString(), commit, testExecution);
            }
        }

        // Values are written per metric partition after the loop. An empty input still writes each
        // metric's cached values, which may be empty.
        for (ITestExecutionMetric testExecutionMetric : testExecutionMetrics) {
            testExecutionMetricsIndex.setValues(testExecutionMetric.getCachedMetricValues(),
                    testExecutionMetric.getMetricPartition());
        }

        return tokenElementInfos;
    }

    /**
     * Returns the test message, or the result name if there is no message, with normalized line breaks.
     */
    private static String formatResult(ETestExecutionResult result, Optional<String> message) {
        // A present message wins even if it is empty; only an absent message falls back to the
        // result name.
        return StringUtils.replaceLineBreaks(message.orElse(result.name()), "\n");
    }

    /**
     * Returns the metrics partitions of all test execution metrics.
     */
    public List<String> getPartitions() {
        return CollectionUtils.map(testExecutionMetrics, ITestExecutionMetric::getMetricPartition);
    }

}
