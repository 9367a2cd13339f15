package com.melnevo.service.audit.benchmark;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Service that applies a given benchmark metric to a list projects and return the computed metric values.
 */
@ASolmeRioService(id = "metric-benchmark", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Returns (partly anonymized) benchmark results for a specific metric.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file with all benchmark results.", description = "The benchmark result.")
@ASolmeRioServiceParameterDocs(
		// CHECKSTYLE.OFF: LineLength
		{
				@ASolmeRioServiceParameterDoc(name = MetricBenchmarkService.PROJECTS, methods = {
						EHttpMethod.GET }, description = "The non-anonymized projects considered for the benchmark.", required = true),
				@ASolmeRioServiceParameterDoc(name = MetricBenchmarkService.ANONYMIZED_PROJECTS, methods = {
						EHttpMethod.GET }, description = "The anonymized projects considered for the benchmark.", required = true),
				@ASolmeRioServiceParameterDoc(name = MetricBenchmarkService.METRIC_NAME, methods = {
						EHttpMethod.GET }, description = "The metric used for the benchmark.", required = true) }
// CHECKSTYLE.ON: LineLength
)
public class MetricBenchmarkService extends SolmeRioServiceBase {

	/** Parameter name for the (none-anonymized) names of the projects to include in this benchmark. */
	public static final String PROJECTS = "projects";

	/** Parameter name for (plain text) names/ids of the (anonymized) projects to include in this benchmark. */
	public static final String ANONYMIZED_PROJECTS = "anonymizedProjects";

	/** Parameter name for the name of the metric to benchmark. */
	public final static String METRIC_NAME = "metricName";

	private final static int NUM_CHARACTERS = 26;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		/* We configure the metric */
		String metricName = query.getStringParameter(METRIC_NAME);

		/* Result list where the benchmark results will be stored */
		List<BenchmarkResult> benchmarkResults = new ArrayList<>();

		/* Apply metric to all non-anonymized projects and store the result in result list */
		List<String> projectIds = query.getStringListParameter(PROJECTS);
		for (String projectId : projectIds) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			getBenchmarkResultsFor(projectInfo, metricName, projectInfo.getName()).ifPresent(benchmarkResults::add);
		}

		/* Apply metric to all anonymized projects and apply anonymization */
		List<String> anonymizedProjectIds = query.getStringListParameter(ANONYMIZED_PROJECTS);
		for (String projectId : anonymizedProjectIds) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			String anonymizedName = getAnonymizedProjectName(projectInfo.getId(), projectIndex);
			getBenchmarkResultsFor(projectInfo, metricName, anonymizedName).ifPresent(benchmarkResults::add);
		}

		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(benchmarkResults),
				HttpResult.getFileDownloadHeader("benchmark-data", "json"));
	}

	/**
	 * Creates an anonymized name (a letter followed by a number) for the given projectId based on its position in
	 * the project index.
	 */
	private String getAnonymizedProjectName(String projectId, ProjectIndex projectIndex) throws StorageException {
		int index = projectIndex.getAllKeys().indexOf(projectId);
		int n = index % NUM_CHARACTERS;
		int m = (int) Math.floor(index / NUM_CHARACTERS);
		char firstLetter = (char) (n + 65);
		return Character.toString(firstLetter) + m;
	}

	/**
	 * Applies a metric to the given project and returns the result.
	 *
	 * @param projectInfo
	 * 		the project whose metric should be benchmarked.
	 */
	private Optional<BenchmarkResult> getBenchmarkResultsFor(ProjectInfo projectInfo, String metricName,
			String projectName) throws StorageException, ServiceException {

		SchemaAwareStorageSystem projectStorage = getProjectStorageSystem(projectInfo.getId());
		CommitDescriptorIndex commitDescriptorIndex = projectStorage.openProjectIndex(CommitDescriptorIndex.class,
				null);
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(commitDescriptorIndex.getDefaultBranchName());

		Optional<Object> metricValue = getMetricValue(metricName, projectStorage, historyAccess);

		if (!metricValue.isPresent()) {
			return Optional.empty();
		}

		/* Create the non-anonymized result */
		ELanguage language = getLanguageOfProject(projectInfo.getId());
		long timestamp = getTimeStampOfProject(projectStorage, historyAccess);
		BenchmarkResult result = new BenchmarkResult(projectName, "", timestamp, EMelnevoVersion.CURRENT_VERSION,
				language);
		result.addMetricValue(metricName, metricValue.get());

		return Optional.of(result);
	}

	/**
	 * Get metric value for given metricName.
	 */
	private Optional<Object> getMetricValue(String metricName, SchemaAwareStorageSystem projectStorage,
			HistoryAccessOption historyAccess) throws StorageException {
		MetricDirectoryIndex metricDirectoryIndex = projectStorage.openProjectIndex(MetricDirectoryIndex.class,
				"metrics-dir", historyAccess);

		MetricDirectoryEntry metrics = metricDirectoryIndex.getValue("");
		/* If no metrics are present, an entry is not present in the index */
		if (metrics == null) {
			return Optional.empty();
		}

		MetricSchemaIndex metricSchemaIndex = projectStorage.openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyAccess.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();

		return Optional.of(metrics.getValue(schema.getValuePosition(metricName)));
	}

	/**
	 * Returns the language the given project was analyzed in. Only one of the languages of the project's embedded
	 * analysis profile is returned.
	 */
	private ELanguage getLanguageOfProject(String projectName) throws StorageException {
		IStorageSystemProvider storageSystem = getServiceInfo().getRootStorageSystemProvider();
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(projectName,
				storageSystem);
		AnalysisProfile analysisProfile = projectConfiguration.getEmbeddedProfile();
		return CollectionUtils.getAny(analysisProfile.getLanguages());
	}

	/**
	 * Returns the timestamp of the given project. Note that in case the headAccessOption is 'readHead', the timestamp
	 * of the newest commit is returned.
	 */
	private long getTimeStampOfProject(SchemaAwareStorageSystem projectStorage, HistoryAccessOption historyAccess)
			throws StorageException {

		long timestamp = historyAccess.getTimestamp();
		if (historyAccess.isReadHead()) {
			RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
			timestamp = logIndex.getNewestTimestamp();
		}
		return timestamp;
	}
}
