/*
 * Rebuilds the project's analysis profile and commits the external metrics switched on in it as
 * one metric schema change through an import session. processSafe checks the caller's right to
 * edit analysis profiles and the GET method, then reads every external metric description from the
 * global index and updates the profile. findEnabledMetricsInProfile, with enabledMetricNames,
 * keeps each description whose name is an option set to "true" in some group of some quality
 * indicator. commitNewMetrics wraps that list in a single import info and then creates, fills and
 * commits a session, in that order. getMessage and getPartition give the base class a fixed commit
 * message and partition.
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
 * Service for updating the metrics of a project given the analyses profiles
 * metric schema.
 */
@ASolmeRioService(id = "update-metrics-in-project", scopes = {ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceDoc(description = "Allows updating the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "success", description = "Updates the project's metric schema with the entries in the analysis profile.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "t", required = true, description = "The timestamp for when the project should be updated.")
public class ExternalMetricsInProjectUpdateService extends SessionBasedExternalAnalysisServiceBase {

	/** Commit message for committing metric schema changes. */
	private static final String COMMIT_MESSAGE = "Update metrics schema in project.";
	// Fixed partition name that getPartition returns for every query, whatever its parameters.
	private static final String UPDATE_METRICS_IN_PROJECT_PARTITION = "update-metrics-in-project-partition";

	/** {@inheritDoc} */
	@Override
	protected HttpResult processSafe(HttpQuery query) throws ServiceException, StorageException {
		// The permission check comes before the method check, so a caller without rights is
		// rejected before any index is opened or written.
		getPermissions().checkCreateOrEditAnalysisProfiles();
		query.checkMethod(EHttpMethod.GET);

		// Candidates come from the global description index; only those enabled in the profile
		// built below are committed.
		List<MetricSchemaChangeEntry> existingDescriptions = openGlobalIndex(ExternalMetricsDescriptionIndex.class,
				null).getAllMetrics();

		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		// The profile returned here, not the stored one, decides which metrics count as enabled.
		AnalysisProfile newAnalysisProfile = AnalysisProfileUtils.updateAnalysisProfile(analysisProfileIndex,
				getProjectStorageSystem());

		// If no option is enabled, the list is empty and an empty schema change is still
		// committed.
		List<MetricSchemaChangeEntry> activatedMetrics = findEnabledMetricsInProfile(newAnalysisProfile,
				existingDescriptions);
		commitNewMetrics(activatedMetrics, query);

		return createSuccessResult();
	}

	/**
	 * Find all metric entries that are enabled in the given analysis profile.
	 */
	private static List<MetricSchemaChangeEntry> findEnabledMetricsInProfile(AnalysisProfile newAnalysisProfile,
			List<MetricSchemaChangeEntry> existingDescriptions) {
		// Keys are the metric directory entry names. Collectors.toMap throws IllegalStateException
		// when two descriptions share a name, so such a duplicate fails the whole request.
		Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName = existingDescriptions.stream().collect(
				Collectors.toMap(entry -> entry.getMetricDirectoryEntry().getName(), Function.identity()));

		// Walks indicators, then their groups, then enabled option names, and maps each name to
		// its description. Nothing removes duplicates: option "loc" set to true in groups A and B
		// yields the "loc" entry twice.
		return newAnalysisProfile.getQualityIndicators().stream()
				.flatMap(indicator -> indicator.getGroups().stream())
				.flatMap(group -> enabledMetricNames(entriesMappedByGroupName, group))
				.map(entriesMappedByGroupName::get)
				.collect(Collectors.toList());
	}

	// A name passes only if its value equals "true" ignoring case ("TRUE" passes, "yes" does not)
	// and a description with that name exists, so the later map lookup never returns null.
	private static Stream<String> enabledMetricNames(Map<String, MetricSchemaChangeEntry> entriesMappedByGroupName,
			AnalysisGroup group) {
		return group.getOptionNames().stream()
				.filter(name -> group.getOptionValue(name).equalsIgnoreCase("true")
						&& entriesMappedByGroupName.containsKey(name));
	}

	// The session is created, the info inserted and then the session committed, each step on the
	// same session index and session object.
	private void commitNewMetrics(List<MetricSchemaChangeEntry> activatedMetrics, HttpQuery query)
			throws StorageException, ServiceException {

		// All activated metrics travel in one info, held in a one-element list.
		ExternalAnalysisImportInfoMetricSchemaChange info = new ExternalAnalysisImportInfoMetricSchemaChange(
				activatedMetrics);
		ExternalAnalysisImportInfos infos = new ExternalAnalysisImportInfos(
				Arrays.asList(new ExternalAnalysisImportInfo[] { info }));

		ExternalAnalysisImportSessionIndex sessionIndex = openProjectIndex(ExternalAnalysisImportSessionIndex.class,
				null);
		ExternalAnalysisSessionInfo session = createSession(query, sessionIndex);
		insertImportInfos(sessionIndex, session, infos);
		commitSession(sessionIndex, session);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMessage(HttpQuery query) {
		return COMMIT_MESSAGE;
	}

	/** {@inheritDoc} */
	@Override
	protected String getPartition(HttpQuery query) {
		return UPDATE_METRICS_IN_PROJECT_PARTITION;
	}
}
