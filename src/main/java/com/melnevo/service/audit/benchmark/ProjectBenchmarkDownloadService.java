/*
 * Builds a downloadable JSON benchmark report for one project path. process checks read
 * permission, opens the metric directory, metric schema, tracked findings, meta, analysis profile
 * and repository log indexes for the requested time, and passes them to getBenchmarkResult. That
 * method derives the language from the project's analysis profile name and checks it against the
 * stored profile. It then fills a BenchmarkResult with basic metrics read from the path's metric
 * directory entry and advanced metrics counted from the findings summary of every finding under
 * the path. Values land in a double map or an assessment map keyed by UI names, and the whole
 * object is serialized as a file download.
 */
package com.melnevo.service.audit.benchmark;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.findings.calculation.FindingsSummaryCalculator;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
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
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;

@ASolmeRioServiceDoc(description = "Allows downloading the benchmark results for a project.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A JSON file.", description = "Download of the benchmark result")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
@ASolmeRioService(id = "project-benchmark", scopes = ESolmeRioServiceScope.PROJECT)
public class ProjectBenchmarkDownloadService extends SolmeRioServiceBase {

	/* Defines the results we want to display. Left element of pair is UI name, right is original name. */
	private static final PairList<String, String> BASIC_METRICS = new PairList<>();

	static {
		// Each right-hand name must be a value name in the public metric schema, because
		// addBasicBenchmarkMetrics looks up its position there; the left-hand name is the key
		// written to the result.
		BASIC_METRICS.add("System Size (SLOC)", "Source Lines of Code");
		BASIC_METRICS.add("Clone Coverage (Length 10)", "Clone Coverage");
		BASIC_METRICS.add("File Size Assessment (SLOC)", "File Size Assessment");
		BASIC_METRICS.add("Method Length Assessment (SLOC, MBA)", "Method Length Assessment");
		BASIC_METRICS.add("Nesting Depth Assessment (SLOC, MBA)", "Nesting Depth Assessment");
		BASIC_METRICS.add("Comment Completeness Assessment", "Comment Completeness Assessment");
	}

	/**
	 * This list runs parallel to CATEGORY_NAMES: entry i here labels the finding count of group i
	 * there, so "Long Method Count" at index 2 reports the "Method Length" group. Reordering or
	 * extending one list without the other mislabels counts or throws an index error.
	 */
	private static final List<String> ADVANCED_METRIC_UI_NAME = Arrays.asList("Clone Instance Count",
			"Long File Count", "Long Method Count", "Deep Nesting Count", "Missing Comment Count");

	/**
	 * These must equal the group names produced by the findings summary. "Comment completeness" is
	 * spelled exactly as analysisExistsForLanguage tests it, so the language filter applies to it.
	 */
	private static final List<String> CATEGORY_NAMES = Arrays.asList("Cloning", "File Size", "Method Length",
			"Nesting Depth", "Comment completeness");

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Permission is checked before any index is opened, so an unauthorized request reads no
		// data.
		getPermissions().checkReadCurrentProject();

		String uniformPath = UniformPathUtils.cleanPath(query.getTarget());
		HistoryAccessOption historyOption = determineHistoryOption(query);
		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(MetricDirectoryIndex.class, "metrics-dir",
				historyOption);
		// The schema index gets the unbranched form of the history option, while the metric
		// directory and findings indexes use the option as given.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema", historyOption.cloneToUnbranchedAccessOption());
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyOption);
		// The meta, analysis profile and log indexes are opened without the history option.
		MetaIndex metaIndex = openProjectIndex(MetaIndex.class, null);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		// The static method takes all indexes as arguments, so a caller can build a result from
		// indexes it opened itself.
		BenchmarkResult benchmarkResult = getBenchmarkResult(getServiceInfo().getProjectName(), uniformPath,
				historyOption,
				metricDirectoryIndex, metricSchemaIndex, findingsIndex, logIndex, metaIndex, analysisProfileIndex,
				getServiceInfo());

		// The download file name joins the project name and the Melnevo version with no
		// separator between them.
		return new HttpResult(EMimeType.JSON, JsonUtils.serializeToJSON(benchmarkResult),
				HttpResult.getFileDownloadHeader(getServiceInfo().getProjectName() + EMelnevoVersion.CURRENT_VERSION,
						"json"));
	}

	/** Returns the benchmark result for the given project. */
	public static BenchmarkResult getBenchmarkResult(String projectName, String uniformPath,
			HistoryAccessOption historyOption, MetricDirectoryIndex metricDirectoryIndex,
			MetricSchemaIndex metricSchemaIndex, TrackedFindingsIndex findingsIndex, RepositoryLogIndex logIndex,
			MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex, ISolmeRioServiceInfo serviceInfo)
			throws StorageException, InternalServiceException {

		// The language is determined first, so a project without a valid benchmark profile fails
		// before any metric or finding is read.
		ELanguage language = determineLanguage(metaIndex, analysisProfileIndex, projectName);
		long timestamp = historyOption.getTimestamp();

		// When the head is read, the option's timestamp is replaced by the newest timestamp in the
		// repository log, so the report names a concrete point in time.
		if (historyOption.isReadHead()) {
			timestamp = logIndex.getNewestTimestamp();
		}

		BenchmarkResult benchmarkResult = new BenchmarkResult(projectName, uniformPath, timestamp,
				EMelnevoVersion.CURRENT_VERSION, language);
		// Basic and advanced metrics use distinct UI names, so the second call never overwrites
		// values added by the first.
		addBasicBenchmarkMetrics(metricDirectoryIndex, uniformPath, metricSchemaIndex, benchmarkResult, language);
		addAdvancedBenchmarkMetrics(findingsIndex, uniformPath, benchmarkResult, language, serviceInfo);

		return benchmarkResult;
	}

	private static ELanguage determineLanguage(MetaIndex metaIndex, AnalysisProfileIndex analysisProfileIndex,
			String project) throws StorageException, InternalServiceException {

		ProjectConfiguration configuration = metaIndex.getValue(ProjectConfiguration.class);
		if (configuration == null) {
			throw new InternalServiceException("Could not determine project config for project " + project);
		}

		String analysisProfileName = configuration.getAnalysisProfileName();
		// The test is a case-insensitive substring match, so "Java-BENCHMARK-java" passes, while a
		// profile without "benchmark" anywhere in its name is rejected.
		if (!analysisProfileName.toLowerCase().contains("benchmark")) {
			throw new InternalServiceException(
					"Error: Cannot download benchmark result for a project that does not use "
							+ "a benchmark analysis profile.");
		}

		// The language is the part of the profile name after the last dash
		ELanguage languageFromName = null;
		// The greedy pattern removes everything up to and including the last dash. For
		// "Benchmark-CPP" this leaves "CPP", which matches CPP ignoring case. A name with no dash
		// leaves languageFromName null and falls through to the error below.
		if (analysisProfileName.contains("-")) {
			languageFromName = EnumUtils.valueOfIgnoreCase(ELanguage.class,
					analysisProfileName.replaceAll("^.*-", ""));
		}
		if (languageFromName == null) {
			throw new InternalServiceException(
					"Error: Cannot download benchmark result for a project whose analysis profile has an invalid name. Must end with valid language.");
		}

		// Besides the name, the stored profile must agree on the language, so a misnamed profile
		// is rejected rather than reported under the wrong language.
		checkLanguageFromNameVsProfile(project, analysisProfileName, languageFromName, analysisProfileIndex);

		return languageFromName;
	}

	private static void checkLanguageFromNameVsProfile(String project, String analysisProfileName,
			ELanguage languageFromName,
			AnalysisProfileIndex analysisProfileIndex) throws StorageException, InternalServiceException {
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(analysisProfileName);
		if (analysisProfile == null) {
			throw new InternalServiceException(
					"Analysis profile " + analysisProfileName + " used by " + project + " was not found in the index.");
		}
		// Exactly one language is required. The message speaks of more than one, but a profile
		// with zero languages also lands here.
		if (analysisProfile.getLanguages().size() != 1) {
			throw new InternalServiceException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has more than one language, which is not supported!");
		}
		// With size known to be one, getAny yields that single language for the comparison.
		if (CollectionUtils.getAny(analysisProfile.getLanguages()) != languageFromName) {
			throw new InternalServiceException("Analysis profile " + analysisProfileName + " used by " + project
					+ " has different language than suggested by its name!");
		}
	}

	/**
	 * Adds the basic metrics, for which we have to consult the metric directory index, to the benchmark result.
	 */
	private static void addBasicBenchmarkMetrics(MetricDirectoryIndex metricDirectoryIndex, String uniformPath,
			MetricSchemaIndex metricSchemaIndex,
			BenchmarkResult benchmarkResult, ELanguage language) throws StorageException, InternalServiceException {
		// Only the entry for exactly this path is read; a missing entry aborts the whole result.
		MetricDirectoryEntry metrics = metricDirectoryIndex.getValue(uniformPath);
		if (metrics == null) {
			throw new InternalServiceException("No metrics available for project");
		}
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		for (int i = 0; i < BASIC_METRICS.size(); i++) {
			String analysis = BASIC_METRICS.getSecond(i);
			if (analysisExistsForLanguage(analysis, language)) {
				// The value is located by the schema position of the original metric name. A null
				// value there makes addMetricValue throw, because null is neither Number nor
				// Assessment.
				Object metricValue = metrics.getValue(schema.getValuePosition(analysis));
				benchmarkResult.addMetricValue(BASIC_METRICS.getFirst(i), metricValue);
			}
		}
	}

	/**
	 * Adds the advanced metrics, for which we have to consult the findings index, to the benchmark result.
	 * <p>
	 * The number of findings for certain categories is returned by the {@link FindingsSummaryCalculator}.
	 */
	private static void addAdvancedBenchmarkMetrics(TrackedFindingsIndex findingsIndex, String uniformPath,
			BenchmarkResult benchmarkResult, ELanguage language, ISolmeRioServiceInfo serviceInfo) throws StorageException, InternalServiceException {

		List<TrackedFinding> findings = getFindings(findingsIndex, uniformPath);
		List<FindingsSummaryCategoryInfo> findingsSummary = FindingsSummaryCalculator.createFindingsSummary(findings, false, serviceInfo);

		Map<String, Integer> findingCountByGroup = new HashMap<>();
		for (FindingsSummaryCategoryInfo categoryInfo : findingsSummary) {
			for (FindingsSummaryGroupInfo groupInfo : categoryInfo.getGroupInfos()) {
				// A HashMap keeps one count per group name, so if the same group appeared under
				// several categories, the last one visited would win.
				findingCountByGroup.put(groupInfo.getGroup(), groupInfo.getCount());
			}
		}

		for (int i = 0; i < CATEGORY_NAMES.size(); i++) {
			if (analysisExistsForLanguage(CATEGORY_NAMES.get(i), language)) {
				Object metricValue = findingCountByGroup.get(CATEGORY_NAMES.get(i));
				// A category absent from the summary is reported as 0 rather than omitted, so
				// every applicable advanced metric always appears in the result.
				if (metricValue != null) {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), metricValue);
				} else {
					benchmarkResult.addMetricValue(ADVANCED_METRIC_UI_NAME.get(i), 0);
				}
			}
		}
	}

	private static List<TrackedFinding> getFindings(TrackedFindingsIndex findingsIndex, String uniformPath)
			throws StorageException {
		// All index entries whose key starts with the path are collected, so for a directory path
		// the findings of every file below it are included.
		PairList<String, ArrayList<TrackedFinding>> findingsByPath = findingsIndex
				.getEntriesStartingWith(uniformPath);
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		// The per-path lists are flattened into one list, because the summary calculator takes a
		// single list of findings.
		for (int i = 0; i < findingsByPath.size(); i++) {
			findings.addAll(findingsByPath.getSecond(i));
		}
		return findings;
	}

	/**
	 * Returns true iff the given analysis makes sense for the given language.
	 */
	private static boolean analysisExistsForLanguage(String analysis, ELanguage language) {
		// The Comment Completeness Assessment only makes sense for some languages
		if (analysis.equals("Comment Completeness Assessment") || analysis.equals("Comment completeness")) {
			// Only Java, C# and C++ keep comment completeness; every other language drops both the
			// basic assessment and the advanced count, and all other analyses are kept for any
			// language.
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
	 * Holds all metric results for a system analysis run.
	 * <p>
	 * The results are stored in a {@code double} or {@link Assessment} object depending on the type of the
	 * value. Only these values are serialized and transmitted.
	 */
	public static class BenchmarkResult {

		/** The name of the analyzed project. */
		@JsonProperty("project")
		private final String project;

		/** The path in the repository data was collected for. */
		@JsonProperty("uniformPath")
		private final String uniformPath;

		/** The timestamp for which data was collected. */
		@JsonProperty("timestamp")
		private final long timestamp;

		/** The Melnevo version running this benchmark service. */
		@JsonProperty("melnevoVersion")
		private final EMelnevoVersion melnevoVersion;

		/** The language of this analysis. */
		@JsonProperty("language")
		private final ELanguage language;

		/** Map of all metrics with double values. Map is from UI name of metric to value. */
		@JsonProperty("doubleMetricValues")
		private final Map<String, Double> doubleMetricValues = new HashMap<>();

		/** Map of all metrics with Assessment values. Map is from UI name of metric to value. */
		@JsonProperty("assessmentMetricValues")
		private final Map<String, Assessment> assessmentMetricValues = new HashMap<>();

		/**
		 * Only the path is transformed here; the metric maps start empty and are filled through
		 * addMetricValue.
		 */
		public BenchmarkResult(String project, String uniformPath, long timestamp,
				EMelnevoVersion melnevoVersion, ELanguage language) {
			this.project = project;
			// The architecture prefix is stripped from the stored path only. Index lookups use the
			// path unchanged, since they happen outside this object.
			this.uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			this.timestamp = timestamp;
			this.melnevoVersion = melnevoVersion;
			this.language = language;
		}

		/** Adds the given value for the metric with the given name. */
		public void addMetricValue(String metricName, Object metricValue) throws InternalServiceException {
			// Integer finding counts and numeric directory values both pass this test and are
			// stored as doubles, so a count of 3 is serialized as 3.0.
			if (metricValue instanceof Number) {
				doubleMetricValues.put(metricName, ((Number) metricValue).doubleValue());
			} else if (metricValue instanceof Assessment) {
				assessmentMetricValues.put(metricName, (Assessment) metricValue);
			} else {
				// Any other type, including null, aborts the whole result instead of skipping the
				// metric.
				throw new InternalServiceException(
						"Could not create a benchmark result for a metric value that is neither number nor assessment for metric: "
								+ metricName);
			}
		}

	}

}
