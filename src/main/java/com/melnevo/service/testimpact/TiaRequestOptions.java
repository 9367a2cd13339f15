/*
 * Parses and holds the parameters of one test impact request: the baseline, the end commit, the
 * partitions, the prioritization strategy and several flags. createFromHttpQuery validates the
 * query and resolves defaults. It reads storage for the end commit and also for the partitions
 * when none are given. A PUT body supplies a test list that limits selection to runnable tests,
 * while GET leaves that list null. The resulting fields are read directly by the retriever in the
 * same package.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TestsToMethodsMapIndex;
import com.melnevo.service.testgap.query.CoverageSourceOptions;
import com.melnevo.service.testgap.query.TgaPathRequest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.strategies.ETestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.strategies.ITestPrioritizationStrategyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.sourcecode.coverage.ClusteredTestDetails;
import org.solmerio.engine.sourcecode.coverage.TestDetails;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Documents the query parameters parsed in createFromHttpQuery; the constants below are shared
 * between these docs and the parsing code.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = TiaRequestOptions.PRIORITIZATION_STRATEGY_PARAMETER_NAME, description = TiaRequestOptions.PRIORITIZATION_STRATEGY_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = TiaRequestOptions.INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME, description = TiaRequestOptions.INCLUDE_NON_IMPACTED_TESTS_PARAMETER_DOC),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = TiaRequestOptions.ENSURE_PROCESSED_NAME, description = TiaRequestOptions.ENSURE_PROCESSED_DOC),
})
public class TiaRequestOptions {

	static final String PRIORITIZATION_STRATEGY_PARAMETER_NAME = "prioritizationStrategy";
	static final String PRIORITIZATION_STRATEGY_PARAMETER_DOC = "The name of the test prioritization strategy";

	static final String INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME = "includeNonImpacted";
	static final String INCLUDE_NON_IMPACTED_TESTS_PARAMETER_DOC = "Append and prioritize non-impacted tests after impacted tests";

    static final String ENSURE_PROCESSED_NAME = "ensureProcessed";
    static final String ENSURE_PROCESSED_DOC = "If set to true the request will fail with '412 PRECONDITION FAILED' "
            + "if the exact given end commit has not been processed yet and therefore data may not be up-to-date.";

	// Defaults to 0 when the "baseline" parameter is absent.
	final long baselineTimestamp;
	final CommitDescriptor endCommit;
	final Set<String> partitions;
	// Keyed by each test's uniform path. It is null for GET requests, which containsAvailableTests
	// reports.
	final Map<UniformPath, ClusteredTestDetails> testsAvailableForExecution;
	final TgaPathRequest tgaRequest;
	final ITestPrioritizationStrategyType prioritizationStrategyType;
	final boolean ensureProcessed;
	// The only non-final field, so it can be changed after construction.
	boolean includeNonImpactedTests;

	private TiaRequestOptions(long baselineTimestamp, CommitDescriptor endCommit, Set<String> partitions,
							  Map<UniformPath, ClusteredTestDetails> testsAvailableForExecution,
							  ITestPrioritizationStrategyType prioritizationStrategyType, TgaPathRequest tgaRequest,
							  boolean ensureProcessed, boolean includeNonImpactedTests) {
		this.baselineTimestamp = baselineTimestamp;
		this.endCommit = endCommit;
		this.partitions = partitions;
		this.testsAvailableForExecution = testsAvailableForExecution;
		this.prioritizationStrategyType = prioritizationStrategyType;
		this.tgaRequest = tgaRequest;
		this.ensureProcessed = ensureProcessed;
		this.includeNonImpactedTests = includeNonImpactedTests;
	}

	public static TiaRequestOptions createFromHttpQuery(HttpQuery query, ISolmeRioServiceInfo serviceInfo)
			throws ServiceException, StorageException {
		// Any other HTTP method is rejected before anything else is parsed.
		query.checkMethod(EHttpMethod.GET, EHttpMethod.PUT);
		long baselineTimestamp = query.getLongParameter("baseline", 0);
		CommitDescriptor endCommit = TimeIntervalBasedServiceUtils
				.getEndCommit(query, getCommitDescriptorFactory(serviceInfo));
		// Read before partitions are resolved, so a bad or empty PUT body fails the request
		// without opening the tests-to-methods index.
		Map<UniformPath, ClusteredTestDetails> testsAvailableForExecution = getTestsAvailableForExecution(query);
        // Defaults to false, so callers must opt in explicitly to fail for a commit that is
        // not processed yet.
        boolean ensureProcessed = query.getBooleanParameter(ENSURE_PROCESSED_NAME, false);
		Set<String> partitions = getPartitions(query, endCommit, serviceInfo);
		ITestPrioritizationStrategyType prioritizationStrategyType = getSelectedTestPrioritizationStrategy(query);

		// Carries the same baseline, end commit and resolved partitions; the partitions are copied
		// into a new list.
		TgaPathRequest tgaRequest = new TgaPathRequest("", baselineTimestamp, endCommit,
				new CoverageSourceOptions(Collections.emptyList(), new ArrayList<>(partitions),
						false, false, false), serviceInfo);

		// Unlike ensureProcessed, no default value is passed here.
		boolean includeNonImpactedTests = query.getBooleanParameter(INCLUDE_NON_IMPACTED_TESTS_PARAMETER_NAME);

		return new TiaRequestOptions(baselineTimestamp, endCommit, partitions, testsAvailableForExecution,
				prioritizationStrategyType, tgaRequest, ensureProcessed, includeNonImpactedTests);
	}

	private static IFactory<CommitDescriptorIndex, StorageException> getCommitDescriptorFactory(
			ISolmeRioServiceInfo serviceInfo) {
		// The factory is lazy: the commit descriptor index is opened only if the end-commit lookup
		// invokes it.
		return () -> serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null);
	}

	public boolean containsAvailableTests() {
		return testsAvailableForExecution != null;
	}

	public boolean testNoLongerExists(PrioritizableTest detailsForPrioritization) {
		// Always false when no test list was sent, so GET requests never drop tests.
		return containsAvailableTests() && !testsAvailableForExecution.containsKey(detailsForPrioritization.toUniformPath());
	}

	protected static Set<String> getPartitions(HttpQuery query, CommitDescriptor endCommit,
											   ISolmeRioServiceInfo serviceInfo) throws StorageException {
		List<String> partitions = query.getMultiParameterAsStringList("partitions");
		// When no partitions are requested, every partition known to the tests-to-methods index at
		// the end commit is used.
		if (partitions.isEmpty()) {
			TestsToMethodsMapIndex testsToMethodsMapIndex = serviceInfo.getProjectStorageSystem()
					.openProjectIndex(TestsToMethodsMapIndex.class,
							IndexUtils.createReadHistoryAccessOption(endCommit));
			return new HashSet<>(testsToMethodsMapIndex.getPartitions());
		}
		return new HashSet<>(partitions);
	}

	private static Map<UniformPath, ClusteredTestDetails> getTestsAvailableForExecution(HttpQuery query)
			throws BadRequestException {
		// For a GET request the body is ignored; only PUT bodies are parsed as test lists.
		if (query.getMethod() == EHttpMethod.GET) {
			return null;
		}
		List<ClusteredTestDetails> testDetailsFromRequest = getTestDetailsFromRequest(query);
		if (testDetailsFromRequest.isEmpty()) {
			// An empty array is rejected just like invalid JSON, so a PUT always yields a
			// non-empty map.
			throw new BadRequestException("The PUT request must contain a valid json test list or the list is empty.");
		}

		// Collectors.toMap throws IllegalStateException on duplicate keys, so two tests with the
		// same uniform path fail here and not with BadRequestException.
		return testDetailsFromRequest.stream().collect(Collectors.toMap(TestDetails::toUniformPath, test -> test));
	}

	private static List<ClusteredTestDetails> getTestDetailsFromRequest(HttpQuery query)
			throws BadRequestException {
		try {
			// Parse failures surface as SolmeRioException and are turned into a bad request error;
			// the returned list has a fixed size.
			return Arrays.asList(
					JsonUtils.deserializeFromJsonWithNullCheck(query.getContent(), ClusteredTestDetails[].class));
		} catch (SolmeRioException e) {
			throw new BadRequestException("The request does not contain a valid json test list.", e);
		}
	}

	private static ITestPrioritizationStrategyType getSelectedTestPrioritizationStrategy(HttpQuery query)
			throws BadRequestException {
		// Falls back to the default strategy's name and is matched ignoring case. For example, a
		// lowercase strategy name resolves to the same constant, while an unknown name produces an
		// error listing all supported values.
		String testPrioritizationStrategyName = query
				.getStringParameter(PRIORITIZATION_STRATEGY_PARAMETER_NAME, ETestPrioritizationStrategy.getDefault().name());
		ETestPrioritizationStrategy strategy = EnumUtils.valueOfIgnoreCase(
				ETestPrioritizationStrategy.class, testPrioritizationStrategyName);
		if (strategy == null) {
			throw new BadRequestException("Unknown test prioritization strategy: " +
					testPrioritizationStrategyName +
					" (Supported values are: " + Arrays.asList(ETestPrioritizationStrategy.values()).toString() + ")");
		}
		return strategy;
	}

}
