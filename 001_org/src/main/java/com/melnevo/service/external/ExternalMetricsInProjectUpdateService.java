/*
 * Updates the project's metric schema so that it lists the metrics switched on in the analysis
 * profile, and commits that change through an external-analysis import session. A GET request
 * first passes a profile-edit permission check. The code then reads every stored metric
 * description and obtains the profile through AnalysisProfileUtils. Next it keeps the descriptions
 * whose names are enabled options in any quality indicator group. It wraps the kept descriptions
 * in a single schema-change info and inserts it into a new session, which it commits. The
 * session's message and partition come from the two overridden hooks at the end, and both are
 * fixed strings.
 */
package com.melnevo.service.external;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.project.ExternalMetricsDescriptionIndex;
import com.melnevo.service.external.input.SessionBasedExternalAnalysisServiceBase;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfo;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoMetricSchemaChange;

/**
 * This service responds with 200 if it succeeds and updates the metrics schema with metrics in the analysis profile.
 */
@ASolmeRioService(id = "update-metrics-in-project", scopes = {
		ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Allows updating the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t", required = true, description = "The timestamp for when the project should be updated.")
public class ExternalMetricsInProjectUpdateService extends SessionBasedExternalAnalysisServiceBase {

	/** Message that is used for the imported session. */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";

	// Returned by getPartition for every request, so every session this service opens uses the
	// same partition whatever the query holds.
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";

	@Override
	protected HttpResult processWithStatusLogging(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before the method check and before any index is opened, so callers
		// without profile edit rights fail without touching storage.
		getPermissions().checkCreateOrEditAnalysisProfiles();
		query.checkMethod(EHttpMethod.GET);
		// These are all the descriptions the global index knows. Only metrics listed here can end
		// up in the committed change.
		List<MetricSchemaChangeEntry> existingDescriptions = openGlobalIndex(ExternalMetricsDescriptionIndex.class, null)
				.getAllMetrics();
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// The profile that gets matched is the one AnalysisProfileUtils returns from the global
		// profile index and the project storage system, not one sent with the request.
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				getProjectStorageSystem());
		List<MetricSchemaChangeEntry> activatedMetrics = findEnabledMetricsInProfile(newAnalysisProfile,
				existingDescriptions);

		// This runs even when nothing matched, so an empty list still produces a committed session
		// holding one schema-change info.
		commitNewMetrics(activatedMetrics, query);

		return createSuccessResult();
	}

	/**
	 * Cross references the metric descriptions in the imported analysis profile
	 * with the metrics schema for the project. All matching descriptions from
	 * the project's metric schema are returned in a list allowing easy
	 * comparison
	 */
	private static List<MetricSchemaChangeEntry> findEnabledMetricsInProfile(AnalysisProfile newAnalysisProfile,
																			 List<MetricSchemaChangeEntry> existingDescriptions) {
		// The map is keyed by each description's metric directory entry name. Collectors.toMap
		// throws IllegalStateException if two descriptions share a name.
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = existingDescriptions.stream()
				.collect(Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));
		// Walks every group of every quality indicator. Example: with descriptions A and B, a
		// group with options A=true, B=false and C=TRUE yields only the entry for A. B is
		// disabled, and C has no description. A metric enabled in two groups appears twice in the
		// result.
		return newAnalysisProfile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group))
				.map(name -> entriesMappedByGroupName.get(name))
				.collect(Collectors.toList());
	}

	/**
	 * Creates a stream of the enabled metrics within a group. A metric is enabled when
	 * {@link AnalysisGroup#getOptionValue(String)} returns {@code "true"}
	 */
	private static Stream<String> enabledMetricNames(Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
													 AnalysisGroup group) {
		// Values compare case-insensitively, so TRUE counts as enabled. Names without a matching
		// description are dropped here, so the later map lookup never yields null.
		return group.getOptionNames().stream()
				.filter(name -> group.getOptionValue(name).equalsIgnoreCase("true") && entriesMappedByGroupName
						.containsKey(name));
	}

	/**
	 * Commits the metric configuration based on the activatedMetrics
	 */
	private void commitNewMetrics(List<MetricSchemaChangeEntry> activatedMetrics, HttpQuery query)
			throws StorageException, ServiceException {
		// All activated metrics go into one schema-change info, and that info is wrapped in a
		// one-element info list.
		ExternalAnalysisImportInfoMetricSchemaChange info = new ExternalAnalysisImportInfoMetricSchemaChange(
				activatedMetrics);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(Arrays.<ExternalAnalysisImportInfo<?>>asList(info));

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		// The infos are inserted into the session created from this query and then committed
		// through the same session index.
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		insertImportInfos(sessionIndex, session, infos);
		commitSession(sessionIndex, session);
	}

	// Every session gets the same commit message, and the query is not consulted.
	@Override
	protected String getMessage(HttpQuery query) {
		return COMMIT_MESSAGE;
	}

	@Override
	protected String getPartition(HttpQuery query) {
		return UPDATE_METRICS_IN_PROJECT_PARTITION;
	}

}
