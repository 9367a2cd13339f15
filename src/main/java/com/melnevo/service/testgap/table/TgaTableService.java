/*
 * Answers a project-scoped GET request with test gap figures for every file and folder under a
 * requested path prefix. The handler parses the query into a request, lists all sub-paths at the
 * requested commit, and fetches and assesses the method data once. For each sub-path it then keeps
 * only the methods located under that path and condenses them into four figures. The figures are a
 * test gap state breakdown, a test gap count, an execution breakdown and a churn breakdown. The
 * resulting table entries are returned as a JSON list.
 */
package com.melnevo.service.testgap.table;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.metrics.table.SinglePathDescriptor;
import com.melnevo.service.metrics.table.TableServiceUtils;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;
import com.melnevo.service.testgap.assessment.AssessedTgaData;
import com.melnevo.service.testgap.assessment.TgaAggregationUtils;
import com.melnevo.service.testgap.query.TgaPathRequest;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Calculates all TGA metrics and provides them in table form.
 *
 * @see ETgaFigure
 */
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<MetricTableEntry>", description = "The resulting list of Java objects (MetricTableEntry)"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<TestGapTableEntry>", description = "All test gap metrics are computed for all files and"
				+ "folders matching the given uniform path prefix as target." + "Returns a serialized error string "
				+ "if one of the referenced cross-annotation projects is not accessible for the requester") })
@ASolmeRioService(id = "tga-table", scopes = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Returns various test gap metrics (e.g. test gap state, number of test gaps, excution state and churn) in tabular form.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "end", required = true, description = "The end timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "baseline", required = true, description = "The baseline timestamp (inclusive)."),
		@ASolmeRioServiceParameterDoc(name = "partitions", description = "This parameter may be given multiple times. Specifies the test coverage partitions to consider."),
		@ASolmeRioServiceParameterDoc(name = "allPartitions", description = "If this is true, all available test coverage partitions are considered."),
		@ASolmeRioServiceParameterDoc(name = "project", description = "This parameter may be given multiple times. Specifies "
				+ "further Melnevo projects from which to consider test coverage.") })
public class TgaTableService extends CrossAnnotationServiceBase {

	/** The service name string */
	public static final String SERVICE_NAME = "tga-table";

	@Override
	protected HttpResult processCrossAnnotationQuery(HttpQuery query) throws ServiceException, StorageException {
		TgaPathRequest request = TgaPathRequest.createFromHttpQuery(query, getServiceInfo());
		// Index reads are pinned to the branch and timestamp of the request's index access commit,
		// so the listed paths match the commit being evaluated.
		HistoryAccessOption indexAccess = HistoryAccessOption.readTimestamp(
				request.getIndexAccessCommit().getBranchName(), request.getIndexAccessCommit().getTimestamp());
		List<SinglePathDescriptor> pathDescriptors = TableServiceUtils
				.collectAllSubPaths(request.getPathPrefix(), indexAccess, getProjectStorageSystem());
		// Data is fetched and assessed once for the whole prefix; each path below only filters
		// this shared method list instead of querying again.
		AssessedTgaData data = request.fetchAndAssessData();

		List<TgaTableEntry> tgaTableEntries = new ArrayList<>();
		for (SinglePathDescriptor path : pathDescriptors) {
			// Each folder entry covers all methods in its subtree, so one method is counted in its
			// file and in every enclosing folder.
			List<AssessedTgaData.AssessedMethodData> assessedMethods = getMethodsUnderSubpath(path, data, request);
			List<TgaValueEntry> values = new ArrayList<>();
			int testGapCount = TgaAggregationUtils.countTestGaps(assessedMethods);
			// The four values are added in the order the figures are declared in ETgaFigure. Each
			// entry is typed COUNTER_SET, with the subtype taken from the wrapped value, so the
			// count entry carries NUMERIC.
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_STATES, createTestGapAssessement(assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.NUMER_OF_TEST_GAPS, new TgaNumericValue(testGapCount)));
			values.add(new TgaValueEntry(ETgaFigure.EXECUTION_STATES,
					createExecutionOnlyTestGapAssessement(assessedMethods)));
			values.add(new TgaValueEntry(ETgaFigure.TEST_GAP_CHURN, createChurnGapAssessement(assessedMethods)));
			// Entries keep the order of the collected path descriptors, one entry per descriptor.
			tgaTableEntries.add(new TgaTableEntry(path, values));
		}
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(tgaTableEntries));
	}

	/** Returns the list of methods for a given path. */
	private static List<AssessedTgaData.AssessedMethodData> getMethodsUnderSubpath(SinglePathDescriptor path,
			AssessedTgaData assessedMethodData, TgaPathRequest request) {
		// For the path equal to the requested prefix, the full method list is returned without
		// filtering.
		if (path.getUniformPath().equals(request.getPathPrefix())) {
			return assessedMethodData.getMethods();
		}
		// Matching is on whole path segments, so a method under src/ab is not counted for the path
		// src/a.
		return CollectionUtils.filter(assessedMethodData.getMethods(),
				method -> isInSubPath(method.getLocation().getUniformPath(), path.getUniformPath()));
	}

	/**
	 * Creates an assessement for the churn test gaps for the give assessed methods. The assessement groups are: RED ->
	 * untested additions, ORANGE -> untested changes, GRAY -> no change.
	 */
	private static TgaAssessment createChurnGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		// Only churnState is counted here. Tested churn is not read, so such methods add to no
		// group of this figure.
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().churnState));
		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
		// Green is passed as null, so this figure never has a green group. Example: states
		// [UNTESTED_ADDITION, UNTESTED_ADDITION, UNCHANGED] give red=2 and gray=1, while orange is
		// 0 and so is dropped by TgaAssessment.
		return new TgaAssessment(untestedAdditions, untestedChanges, null, unchanged);
	}

	/**
	 * Creates an assessement for the execution only test gaps for the give assessed methods. The assessement groups
	 * are: GREEN -> executed, GRAY -> not executed.
	 */
	private static TgaAssessment createExecutionOnlyTestGapAssessement(
			List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().executionState));
		// Only green (EXECUTED) and gray (NOT_EXECUTED) are filled, and zero counts are omitted
		// from the serialized map.
		return new TgaAssessment(null, null, stateCounter.getValue(ETestGapState.EXECUTED),
				stateCounter.getValue(ETestGapState.NOT_EXECUTED));
	}

	/**
	 * Creates an assessement for the test gaps for the give assessed methods. The assessement groups are: RED ->
	 * untested additions, ORANGE -> untested changes, GREEN -> tested changes, GRAY -> no change.
	 */
	private static TgaAssessment createTestGapAssessement(List<AssessedTgaData.AssessedMethodData> assessedMethods) {
		CounterSet<ETestGapState> stateCounter = new CounterSet<>(
				CollectionUtils.map(assessedMethods, method -> method.getAssessment().testGapState));

		int untestedChanges = stateCounter.getValue(ETestGapState.UNTESTED_CHANGE);
		int untestedAdditions = stateCounter.getValue(ETestGapState.UNTESTED_ADDITION);
		int testedChanges = stateCounter.getValue(ETestGapState.TESTED_CHURN);
		int unchanged = stateCounter.getValue(ETestGapState.UNCHANGED);
		// Argument order is red, orange, green, gray. For example, counts of 1 addition, 0
		// changes, 3 tested, 5 unchanged give the map GREEN=3, RED=1, GRAY=5, with orange left
		// out.
		return new TgaAssessment(untestedAdditions, untestedChanges, testedChanges, unchanged);
	}

	/** Returns true if the uniform path of a method is in the given path prefix request. */
	static boolean isInSubPath(String uniformPath, String filterPath) {
		// An empty filter path matches every method. Otherwise the path must equal the filter, or
		// start with the filter followed by the separator, which excludes siblings that merely
		// share a name prefix.
		return filterPath.isEmpty() || uniformPath.equals(filterPath)
				|| uniformPath.startsWith(filterPath + UniformPathUtils.SEPARATOR);
	}

}
