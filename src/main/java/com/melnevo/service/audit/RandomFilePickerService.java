/*
 * Answers a project-scoped GET request with up to ten randomly chosen files whose
 * source-lines-of-code metric lies in an inclusive range and whose path matches a regular
 * expression. process checks read permission, reads the range and the regex with defaults, and
 * passes them on together with the cleaned target path and history option.
 * selectFilesRandomlyInRange takes its candidate keys from the content index: either the files of
 * an architecture or those under a path prefix. It then draws keys at random without replacement,
 * checking each file's metrics through the two static helpers, until ten files match or no
 * candidates remain. Each match becomes a RandomFileInfo that is serialized as JSON.
 */
package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Randomly selects files within a given SLOC range for manual review in an audit.
 */
@ASolmeRioService(id = "random-file-picker", scopes = { ESolmeRioServiceScope.PROJECT })
@ASolmeRioServiceDoc(description = "Selects files randomly for manual review in an audit.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A list of file paths.", description = "Select files randomly for manual review in an audit.")
@ASolmeRioServiceParameterDocs({
		// Although these are marked required, process supplies defaults of 200, 300 and ".*", so a
		// request that omits them still runs.
		@ASolmeRioServiceParameterDoc(name = RandomFilePickerService.MIN_FILE_SIZE, methods = EHttpMethod.GET, description = "The minimum file size in SLOC to be a valid selection.", required = true),
		@ASolmeRioServiceParameterDoc(name = RandomFilePickerService.MAX_FILE_SIZE, methods = EHttpMethod.GET, description = "The maximum file size in SLOC to be a valid selection.", required = true),
		@ASolmeRioServiceParameterDoc(name = RandomFilePickerService.REGEX_FILTER, methods = EHttpMethod.GET, description = "Filters the randomly picked files by Java Regex(e.g. '*.java' only shows files ending with '.java')", required = true)
})
public class RandomFilePickerService extends SolmeRioServiceBase {
	/** Minimum file size for random file selection. */
	public static final String MIN_FILE_SIZE = "min";

	/** Maximum file size for random file selection. */
	public static final String MAX_FILE_SIZE = "max";

	/** Regex filter for file paths. */
	public static final String REGEX_FILTER = "regex";

	/** Number of returned files */
	private static final int NUMBER_OF_FILES = 10;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Fails before any index is opened if the caller may not read the current project.
		getPermissions().checkReadCurrentProject();
		// If min is greater than max, no file can pass isWithinFileSizeRange and the result is an
		// empty list.
		int minFileSize = query.getIntParameter(MIN_FILE_SIZE, 200);
		int maxFileSize = query.getIntParameter(MAX_FILE_SIZE, 300);
		String regex = query.getStringParameter(REGEX_FILTER, ".*");
		// An explicitly empty regex parameter falls back to the same match-everything pattern that
		// is used when the parameter is missing.
		if (regex.equals("")) {
			regex = ".*";
		}

		String cleanPath = UniformPathUtils.cleanPath(query.getTarget());
		HistoryAccessOption historyOption = determineHistoryOption(query);

		return serializeObjectToHttp(selectFilesRandomlyInRange(minFileSize, maxFileSize,
				regex, historyOption, cleanPath), query);
	}

	/**
	 * Randomly selects files whose size is at least minFileSize and at most maxFileSize
	 *
	 * @return randomly selected files of a certain fileSize
	 */
	private List<RandomFileInfo> selectFilesRandomlyInRange(int minFileSize, int maxFileSize,
			String regex, HistoryAccessOption historyOption, String uniformPath)
			throws StorageException, InternalServiceException {
		List<RandomFileInfo> result = new ArrayList<>();

		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class,
				"content",
				historyOption);

		List<String> keys;

		// Architecture paths are resolved to the set of source files they contain, and only
		// content keys in that set are kept; any other path selects the content keys that start
		// with it.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourcePaths = ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(
					uniformPath, getProjectStorageSystem(), historyOption);

			keys = contentIndex.getAllKeys().stream()
					.filter(key -> sourcePaths.contains((key)))
					.collect(Collectors.toList());

		} else {
			keys = contentIndex.getKeysStartingWith(
					uniformPath);
		}

		MetricDirectoryIndex metricDirectoryIndex = openProjectIndex(
				MetricDirectoryIndex.class, "metrics-dir", historyOption);

		// The schema is opened with an unbranched copy of the history option and supplies the
		// position of each named metric inside a directory entry.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class,
				"metric-schema", historyOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		// Compiled once, before the loop. find() matches anywhere in the path, so "Test" accepts
		// every path that contains it unless the regex is anchored; an invalid regex throws
		// PatternSyntaxException here.
		Pattern pattern = Pattern.compile(regex);

		// Each pass removes one key, so the loop runs at most as many times as there are
		// candidates and stops early once ten files are collected.
		while (!keys.isEmpty() && result.size() < NUMBER_OF_FILES) {
			// The upper bound is exclusive, so the index is always valid for the list as it
			// currently stands.
			int random = ThreadLocalRandom.current().nextInt(0, keys.size());
			String key = keys.get(random);

			// The size range is checked before the path pattern, and both checks must pass.
			if (isWithinFileSizeRange(key, minFileSize, maxFileSize,
					metricDirectoryIndex, schema) && pattern.matcher(key).find()) {
				result.add(new RandomFileInfo(key,
						getValueAsString(key, metricDirectoryIndex, schema,
								"Source Lines of Code"),
						getValueAsString(key, metricDirectoryIndex, schema,
								"Clone Coverage")));
			}
			// The drawn key is removed whether or not it matched, so no file is picked twice and
			// every pass shrinks the candidate list.
			keys.remove(key);
		}

		return result;
	}

	// Looks up the named metric in the file's directory entry by its schema position. Clone
	// coverage is scaled to a truncated percentage, so 0.347 becomes 34; other metrics are
	// truncated to an int, so 212.9 becomes 212.
	private static String getValueAsString(String file, MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema, String key)
			throws StorageException, AssertionError, InternalServiceException {
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(file);

		Object metricValue = entry.getValue(schema.getValuePosition(key));
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");
		// A value that is not a Number is reported as an internal service error rather than
		// converted.
		if (!(metricValue instanceof Number)) {
			throw new InternalServiceException("Obtained metric Value not a Number.");
		}

		Number value = (Number) metricValue;
		if (key.equals("Clone Coverage")) {
			int result = (int) (value.doubleValue() * 100);
			return "" + result;
		} else {
			return "" + value.intValue();
		}
	}

	// Both bounds are inclusive: with 200 and 300, files of 200 or 300 SLOC pass and one of 301
	// does not. The SLOC value is truncated to an int before the comparison.
	private static boolean isWithinFileSizeRange(String file, int minFileSize, int maxFileSize,
			MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema schema)
			throws StorageException, AssertionError, InternalServiceException {
		MetricDirectoryEntry entry = metricDirectoryIndex.getValue(file);

		Object metricValue = entry.getValue(schema.getValuePosition("Source Lines of Code"));
		CCSMAssert.isNotNull(metricValue, "Obtained metric value null.");
		if (!(metricValue instanceof Number)) {
			throw new InternalServiceException("Obtained metric Value not a Number.");
		}

		Number fileSize = (Number) metricValue;
		return minFileSize <= fileSize.intValue() && fileSize.intValue() <= maxFileSize;
	}

	/**
	 * Object for response data
	 */
	private static class RandomFileInfo {
		/**
		 * Jackson writes the fields under these JSON names, and all three values are carried as
		 * strings.
		 */
		@JsonProperty("fileName")
		private final String fileName;

		@JsonProperty("slocValue")
		private final String slocValue;

		@JsonProperty("cloneCoverage")
		private final String cloneCoverage;

		public RandomFileInfo(String fileName, String SLOCValue, String cloneCoverage) {
			this.fileName = fileName;
			this.slocValue = SLOCValue;
			this.cloneCoverage = cloneCoverage;
		}
	}
}
