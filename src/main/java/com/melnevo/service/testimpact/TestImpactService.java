/*
 * Answers with tests impacted by changes, ordered by a prioritization strategy chosen in the
 * request. process stores the parsed request options in a field, builds a TiaDataRetriever from
 * them and, if asked, first requires that the end commit has been processed.
 * getPrioritizedTestResult registers the preprocessing steps, creates the strategy and lets it
 * load extra data for the selected tests. It then orders those tests as one flat list or, when the
 * request lists available tests, within each cluster and then across clusters. The field must be
 * set by process before getPrioritizedTestResult or createPrioritizationStrategy reads it.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.service.testimpact.prioritization.IPrioritizableTests;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.AnalysisAwareQueryBasedCachingService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AIncludeSolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Returns an ordered list of tests which were impacted by the changes */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scopes = ESolmeRioServiceScope.PROJECT, id = TestImpactService.SERVICE_NAME)
@ASolmeRioServiceDoc(description = "Returns an ordered list of tests clusters that are impacted by changes within a period of time.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<PrioritizableTestCluster>", description = "Ordered list of PrioritizableTestCluster "
				+ "which are impacted by the changes, using a specified algorithm."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "List<PrioritizableTestCluster>", description = "Ordered list of PrioritizableTestCluster "
				+ "which are impacted by the changes, using a specified algorithm. Expects a list of test details as body of the request.") })
@AIncludeSolmeRioServiceParameterDocs(classWithParameters = TiaRequestOptions.class)
public class TestImpactService extends AnalysisAwareQueryBasedCachingService {

	/** The name of the service */
	public static final String SERVICE_NAME = "test-impact";

	// Assigned at the start of each process call and read by getPrioritizedTestResult and
	// createPrioritizationStrategy.
	private TiaRequestOptions tiaRequestOptions;

	@Override
	public final HttpResult process(HttpQuery query)
			throws ServiceException, StorageException {
		getPermissions().checkReadCurrentProject();
		tiaRequestOptions = TiaRequestOptions.createFromHttpQuery(query, getServiceInfo());
		TiaDataRetriever tiaDataRetriever = new TiaDataRetriever(tiaRequestOptions, getServiceInfo());

		// The check runs only when ensureProcessed is set. Otherwise data for a commit that is not
		// yet processed is used as it is.
		if (tiaRequestOptions.ensureProcessed && !tiaDataRetriever.isRequestedCommitProcessed()) {
			throw new PreconditionFailedException("The requested commit " + tiaRequestOptions.endCommit
					+ " has not been processed yet!");
		}

		return serializeObjectToHttp(getPrioritizedTestResult(tiaDataRetriever), query);
	}

	private List<? extends IPrioritizableTests> getPrioritizedTestResult(TiaDataRetriever tiaDataRetriever)
			throws ServiceException, StorageException {

		// Both steps must be registered before loadFurtherData, since the strategy receives this
		// manager to pull covered methods and test durations.
		PreprocessingStepManager preprocessingStepManager = new PreprocessingStepManager();
		registerStepsToManager(preprocessingStepManager, tiaDataRetriever);

		ITestPrioritizationStrategy prioritizationStrategy = createPrioritizationStrategy();
		TestPrioritizationData testPrioritizationData = tiaDataRetriever.getTestPrioritizationData();

		List<MethodLocation> methodsToTest = testPrioritizationData.getMethodsToTest();
		// Extra data is loaded once for all selected tests, before any split into clusters.
		prioritizationStrategy.loadFurtherData(preprocessingStepManager, testPrioritizationData.getSelectedTests());

		// Without available tests there are no cluster ids, and getTestClustersById would fail its
		// assertion, so the selected tests are ordered as one list.
		if (!tiaRequestOptions.containsAvailableTests()) {
			return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(), methodsToTest);
		}

		List<PrioritizableTestCluster> testClusters = new ArrayList<>();
		testPrioritizationData.getTestClustersById()
				.forEach(entry -> {
					// Each cluster is ordered on its own against the same methodsToTest.
					Set<PrioritizableTest> testsInCluster = entry.getValue();
					List<PrioritizableTest> orderedTests = prioritizationStrategy.orderTests(testsInCluster,
							methodsToTest);
					// Each test's current additionally covered methods are reset after the cluster
					// ordering, before the cluster is built. orderMultipleTests, which gets the
					// same methodsToTest, therefore sees tests in this reset state.
					orderedTests.forEach(PrioritizableTest::resetCurrentAdditionallyCoveredMethods);
					testClusters.add(new PrioritizableTestCluster(entry.getKey(), orderedTests));
				});
		// Clusters are collected in the map's iteration order, and the final order across clusters
		// comes from the strategy.
		return prioritizationStrategy.orderMultipleTests(testClusters, methodsToTest);
	}

	private void registerStepsToManager(PreprocessingStepManager preprocessingStepManager,
			TiaDataRetriever tiaDataRetriever) {
		preprocessingStepManager.registerStep(new LoadCoveredMethodsStep(tiaDataRetriever, getLogger()));
		preprocessingStepManager.registerStep(new LoadTestDurationStep(tiaDataRetriever, getLogger()));
	}

	// The strategy type is instantiated through reflection, and any ReflectiveOperationException
	// becomes an InternalServiceException.
	private ITestPrioritizationStrategy createPrioritizationStrategy() throws ServiceException {
		try {
			return tiaRequestOptions.prioritizationStrategyType.create();
		} catch (ReflectiveOperationException exception) {
			throw new InternalServiceException("Test prioritization failed", exception);
		}
	}

}
