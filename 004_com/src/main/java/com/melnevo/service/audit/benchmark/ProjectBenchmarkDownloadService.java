package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.FindingsSummaryCategoryInfo;
import org.solmerio.engine.index.shared.FindingsSummaryGroupInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Downloads the benchmark result for a single project.
 */
@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file.", description = "Download of the benchmark result")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp "
		+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally "
		+ "be prefixed by the name of the branch, followed by a colon.")
@ASolmeRioService(id = "project-benchmark", scopes = ESolmeRioServiceScope.PROJECT)
public class ProjectBenchmarkDownloadService extends SolmeRioServiceBase {

	/** List of basic which metrics name that are shown both on UI and in benchmark. */
	private static final PairList<String, String> BASIC_METRICS = new PairList<>();

	/** List of advanced metric names shown in the UI for a user. */
	private static final List<String> ADVANCED_METRIC_UI_NAME;

	/** List of categories for advanced metrics. */
	private static final List<String> CATEGORY_NAMES;

	static {
		// First is the key written into the result, second is the metric name looked up in the
		// schema and checked by analysisExistsForLanguage.
		BASIC_METRICS.add("System Size (SLOC)", "Source Lines of Code");
		BASIC_METRICS.add("Clone Coverage (Length 10)", "Clone Coverage");
		BASIC_METRICS.add("File Size Assessment (SLOC)", "File Size Assessment");
		BASIC_METRICS.add("Method Length Assessment (SLOC, MBA)", "Method Length Assessment");
		BASIC_METRICS.add("Nesting Depth Assessment (SLOC, MBA)", "Nesting Depth Assessment");
		BASIC_METRICS.add("Comment Completeness Assessment", "Comment Completeness Assessment");

		// Matched to CATEGORY_NAMES by index, so both lists must keep the same length and order.
		ADVANCED_METRIC_UI_NAME = Arrays.asList("Clone Instance Count", "Long File Count", "Long Method Count",
				"Deep Nesting Count", "Missing Comment Count");
		// These must equal the finding group names exactly; "Comment completeness" must also match
		// the string tested in analysisExistsForLanguage.
		CATEGORY_NAMES = Arrays.asList("Cloning", "File Size", "Method Length", "Nesting Depth",
				"Comment completeness");
	}

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Checked before any index is opened, so a caller without read access gets no project
		// data.
		getPermissions().checkReadCurrentProject();

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		HistoryAccessOption historyOption = determineHistoryOption(query);

		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema uses the unbranched form of the history option, while the metric values use
		// the branch-aware option.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyOption.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);

		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		BenchmarkResult benchmarkResult = getBenchmarkResult(getServiceInfo().getProjectName(), uniformPath,
				historyOption, metricDirectoryIndex, metricSchemaIndex, findingsIndex, logIndex, metaIndex,
				analysisProfileIndex, getServiceInfo());

		// The file name is the project name with the version appended directly, with no separator.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(benchmarkResult),
				HttpResult.getFileDownloadHeader(getServiceInfo().getProjectName() + EMelnevoVersion.CURRENT_VERSION,
						"json"));
	}

	/**
	 * Returns a benchmark result object for a given project and uniform path by extracting various metrics and findings
	 * categories from the indexes.
	 *
	 * @param projectName
	 * 		name of the current project.
	 * @param uniformPath
	 * 		path that will be used to create the benchmark results for.
	 * @param historyOption
	 * 		option that describes which revision version is being accessed.
	 * @param metricDirectoryIndex
	 * 		index that contains values for every metric.
	 * @param metricSchemaIndex
	 * 		index that contains the metric schema needed to read the metricValueIndex.
	 * @param findingsIndex
	 * 		index that contains the findings of the project.
	 * @param logIndex
	 * 		index that contains the commit log of the project.
	 * @param metaIndex
	 * 		index that contains metadata of the stored project.
	 * @param analysisProfileIndex
	 * 		index that contains the used analysis profiles.
	 * @param serviceInfo
	 * 		object wrapping the most commonly needed services and other information for easy access.
	 */
	public static BenchmarkResult getBenchmarkResult(String projectName, String uniformPath,
			HistoryAccessOption historyOption, MetricDirectoryIndex metricDirectoryIndex,
			MetricSchemaIndex metricSchemaIndex, TrackedFindingsIndex findingsIndex, RepositoryLogIndex logIndex,
			MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException {

		// Resolved first, so a project whose profile is not a single-language benchmark profile
		// fails before any metrics or findings are read.
		ELanguage language = determineLanguage(metaIndex, analysisProfileIndex, projectName);

		long timestamp = historyOption.getTimestamp();
		// For a head read, the newest commit time from the log replaces the option's timestamp.
		if (historyOption.isReadHead()) {
			timestamp = logIndex.getNewestTimestamp();
		}
		BenchmarkResult benchmarkResult = new BenchmarkResult(projectName, uniformPath, timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);

		addBasicBenchmarkMetrics(metricDirectoryIndex, uniformPath, metricSchemaIndex, benchmarkResult, language);
		addAdvancedBenchmarkMetrics(findingsIndex, uniformPath, benchmarkResult, language, serviceInfo);

		return benchmarkResult;
	}

	/**
	 * Returns the language of the used analysis profile of a project. The language is taken from the end of the
	 * analysis profile name and checked against the languages of the profile itself.
	 */
	private static ELanguage determineLanguage(MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex,
			String project) throws StorageException, InternalServiceException {
		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new InternalServiceException("Could not determine project config for project " + project);
		}

		String analysisProfileName = configuration.getAnalysisProfileName();

		// Case-insensitive, so "Benchmark" and "BENCHMARK" also pass.
		if (!analysisProfileName.toLowerCase().contains("benchmark")) {
			throw new InternalServiceException(
					"Error: Cannot download benchmark result for a project that does not use a benchmark analysis profile.");
		}

		ELanguage languageFromName = null;
		if (analysisProfileName.contains("-")) {
			// The greedy pattern strips everything up to the last dash; "my-benchmark-java" leaves
			// "java", which matches JAVA ignoring case.
			languageFromName = (ELanguage) EnumUtils.valueOfIgnoreCase(ELanguage.class,
					analysisProfileName.replaceAll("^.*-", ""));
		}

		// A profile name without a dash leaves this null and is rejected here.
		if (languageFromName == null) {
			throw new InternalServiceException(
					"Error: Cannot download benchmark result for a project whose analysis profile has an invalid name. "
							+ "Must end with valid language.");
		}

		checkLanguageFromNameVsProfile(project, analysisProfileName, languageFromName, analysisProfileIndex);

		return languageFromName;
	}

	/** Check that the profile is well-formed and contains a single language that is consistent with its name. */
	private static void checkLanguageFromNameVsProfile(String project, String analysisProfileName,
			ELanguage languageFromName, AnalysisProfileIndex analysisProfileIndex)
			throws StorageException, InternalServiceException {
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new InternalServiceException(
					"Analysis profile " + analysisProfileName + " used by " + project + " was not found in the index.");
		}
		// Zero languages are rejected here as well as several.
		if (analysisProfile.getLanguages().size() != 1) {
			throw new InternalServiceException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has more than one language, which is not supported!");
		}
		// The single language of the profile must be the same one the name suffix gave.
		if (CollectionUtils.getAny(analysisProfile.getLanguages()) != languageFromName) {
			throw new InternalServiceException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has different language than suggested by its name!");
		}
	}

	/**
	 * Adds the values of all basic metrics which names are provided by a (String,String) pair list to the benchmark
	 * result.
	 */
	private static void addBasicBenchmarkMetrics(MetricDirectoryIndex metricDirectoryIndex, String uniformPath,
			MetricSchemaIndex metricSchemaIndex, BenchmarkResult benchmarkResult, ELanguage language)
			throws StorageException, InternalServiceException {

		MetricDirectoryEntry metrics = metricDirectoryIndex.getValue(uniformPath);
		// Unlike MetricBenchmarkService, a missing metrics entry fails this request instead of
		// being skipped.
		if (metrics == null) {
			throw new InternalServiceException("No metrics available for project");
		}
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();

		for (int i = 0; i < BASIC_METRICS.size(); i++) {
			String analysis = BASIC_METRICS.getSecond(i);
			// Metrics that do not apply to the language are left out entirely, not written as
			// zero.
			if (analysisExistsForLanguage(analysis, language)) {
				// The value must be a Number or an Assessment; anything else, including null,
				// makes addMetricValue throw.
				Object metricValue = metrics.getValue(schema.getValuePosition(analysis));
				benchmarkResult.addMetricValue(BASIC_METRICS.getFirst(i), metricValue);
			}
		}
	}

	/** Adds all advanced metrics to the benchmark result. */
	private static void addAdvancedBenchmarkMetrics(TrackedFindingsIndex findingsIndex, String uniformPath,
			BenchmarkResult benchmarkResult, ELanguage language, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException {

		List<TrackedFinding> findings = getFindings(findingsIndex, uniformPath);
		List<FindingsSummaryCategoryInfo> findingsSummary = FindingsSummaryCalculator
				.createFindingsSummary(findings, false, serviceInfo);

		Map<String, Integer> findingCountByGroup = new HashMap<>();

		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				// If two categories contain a group with the same name, the later count overwrites
				// the earlier one.
				findingCountByGroup.put(groupInfo.getGroup(), groupInfo.getCount());
			}
		}

		for (int i = 0; i < CATEGORY_NAMES.size(); i++) {
			if (analysisExistsForLanguage(CATEGORY_NAMES.get(i), language)) {
				Object metricValue = findingCountByGroup.get(CATEGORY_NAMES.get(i));
				// An applicable category with no findings is written as 0, so every applicable
				// advanced metric is present in the result.
				if (metricValue != null) {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), metricValue);
				} else {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), 0);
				}
			}
		}
	}

	/**
	 * Returns all findings that were tracked for all stored paths starting with the given uniform path.
	 */
	private static List<TrackedFinding> getFindings(TrackedFindingsIndex findingsIndex, String uniformPath)
			throws StorageException {
		// Findings of every stored path that begins with the given path are merged into one list.
		PairList<String, ArrayList<TrackedFinding>> findingsByPath = findingsIndex.getEntriesStartingWith(uniformPath);
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < findingsByPath.size(); i++) {
			findings.addAll(findingsByPath.getSecond(i));
		}
		return findings;
	}

	/** Returns if an analysis exists for a given language. */
	private static boolean analysisExistsForLanguage(String analysis, ELanguage language) {
		// Both the schema name of the basic metric and the finding category name are tested, so
		// the comment metrics are present only for Java, C# and C++.
		if (analysis.equals("Comment Completeness Assessment") || analysis.equals("Comment completeness")) {
			switch (language) {
			case JAVA:
			case CS:
			case CPP:
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	/**
	 * Container for metric values that should be included in the benchmark result.
	 */
	@ExportToJavaScript
	public static class BenchmarkResult {

		@JsonProperty("project")
		private final String project;
		@JsonProperty("uniformPath")
		private final String uniformPath;
		@JsonProperty("timestamp")
		private final long timestamp;
		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;
		@JsonProperty("language")
		private final ELanguage language;

		/** Maps metric names to metric values (if they are numeric metrics). Metrics values are Double. */
		@JsonProperty("doubleMetricValues")
		private final Map<String, Double> doubleMetricValues = new HashMap<>();

		/** Maps metric names to metric values (if they are assessment metrics). Metrics values are Assessment. */
		@JsonProperty("assessmentMetricValues")
		private final Map<String, Assessment> assessmentMetricValues = new HashMap<>();

		/** Constructor. */
		public BenchmarkResult(String project, String uniformPath, long timestamp, EMelnevoVersion melnevoVersion,
				ELanguage language) {
			this.project = project;
			// The architecture prefix is removed, so the stored path can differ from the one
			// passed in.
			this.uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		/** Adds the given metric value to the benchmark result. */
		public void addMetricValue(String metricName, Object metricValue) throws InternalServiceException {
			if (metricValue instanceof Number) {
				// Every number is stored as a double, so a finding count of 3 is written as 3.0.
				doubleMetricValues.put(metricName, ((Number) metricValue).doubleValue());
			} else if (metricValue instanceof Assessment) {
				assessmentMetricValues.put(metricName, normalize((Assessment) metricValue));
			} else {
				throw new InternalServiceException(
						"Could not create a benchmark result for a metric value that is neither number nor assessment for metric: "
								+ metricName);
			}
		}

		/** Normalizes an assessment so that the scaled assessment adds up to 100%. */
		private static Assessment normalize(Assessment assessment) {
			Assessment relativeAssessment = new Assessment();

			// Each color is divided by this size; for an empty assessment 0 * 100.0 / 0 is NaN,
			// and Math.round gives 0 for every color.
			double sum = assessment.getSize();
			EnumSet.allOf(ETrafficLightColor.class).forEach(currentColor -> {
				// Each color is rounded on its own, so the total can miss 100: with size 3 and
				// three colors of frequency 1, each becomes 33 and the total is 99.
				long relativeFrequency = Math.round(assessment.getColorFrequency(currentColor) * 100.0 / sum);
				relativeAssessment.add(currentColor, (int) relativeFrequency);
			});

			return relativeAssessment;
		}
	}
}
