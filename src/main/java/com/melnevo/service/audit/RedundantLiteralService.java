package com.melnevo.service.audit;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.audit.analysis.redundantliterals.RedundantLiteralIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Reads the redundant literal index and groups the given
 * literals such that they can be iterated over via {@link RedundantLiteralTreeMapService}
 */
@ASolmeRioService(id = RedundantLiteralService.SERVICE_NAME, scopes = {
		ESolmeRioServiceScope.PROJECT})
@ASolmeRioServiceParameterDocs({@ASolmeRioServiceParameterDoc(
		name = RedundantLiteralService.MIN_LITERAL_SIZE, methods = EHttpMethod.GET,
		description = "The minimum literal size in characters.", required = true),
		@ASolmeRioServiceParameterDoc(
				name = RedundantLiteralService.MIN_OCCURRENCES, methods = EHttpMethod.GET,
				description = "The minimum occurrences of a literal.", required = true),
		@ASolmeRioServiceParameterDoc(
				name = RedundantLiteralService.LOCAL_SCOPE_METRIC, methods = EHttpMethod.GET,
				description = "Constraint the redundant literals to a given path or architecture.",
				required = true),
		@ASolmeRioServiceParameterDoc(
				name = RedundantLiteralService.INCLUDE_REGEX_PARAMETER_NAME, methods = EHttpMethod.GET,
				description = "Regular expression for included literals", required = false),
		@ASolmeRioServiceParameterDoc(
				name = RedundantLiteralService.EXCLUDE_REGEX_PARAMETER_NAME, methods = EHttpMethod.GET,
				description = "Regular expression to exclude literals", required = false)})
public class RedundantLiteralService extends SolmeRioServiceBase {

	/** The name of this service. */
	public static final String SERVICE_NAME = "redundant-literals";
	/** This is the minimum limit of the number of characters a literal needs to be considered. */
	public static final String MIN_LITERAL_SIZE = "minLiteral";
	/**
	 * This is the minimum limit of the number of times a literal is expected to occur before it is considered
	 * redundant.
	 */
	public static final String MIN_OCCURRENCES = "minOccurrences";
	/**
	 * If this is set to true, only literals which occur exclusively in files within the requested path or
	 * architecture are considered.
	 */
	public static final String LOCAL_SCOPE_METRIC = "localScopeMetric";
	/**
	 * Regular expression for allowed literals.
	 */
	public static final String INCLUDE_REGEX_PARAMETER_NAME = "include-regex";
	/**
	 * Regular expression for excluded literals.
	 */
	public static final String EXCLUDE_REGEX_PARAMETER_NAME = "exclude-regex";
	/**
	 * The default minimum number of characters a literal needs to reach in order to be considered a redundant literal.
	 */
	public static final int DEFAULT_MIN_LITERAL_SIZE = 5;
	/**
	 * Default minimum number of occurrences of a literal for it to be considered a redundant literal.
	 */
	public static final int DEFAULT_MIN_OCCURRENCES = 10;

	/** The default value for the {@link #LOCAL_SCOPE_METRIC} parameter. */
	public static final boolean DEFAULT_LOCAL_SCOPE_METRIC = false;

	/** The default for {@link #INCLUDE_REGEX_PARAMETER_NAME}. */
	public static final String DEFAULT_INCLUDE_REGEX = ".*";

	/** The default for {@link #EXCLUDE_REGEX_PARAMETER_NAME}. */
	public static final String DEFAULT_EXCLUDE_REGEX = "";

	/**
	 * Service method.
	 *
	 * This service returns a list of all locations in which literals with at least {@link #MIN_LITERAL_SIZE} characters
	 * are occurring at least {@link #MIN_OCCURRENCES} times and are at the same time matching the pattern given in
	 * {@link #INCLUDE_REGEX_PARAMETER_NAME} and not the pattern given in {@link #EXCLUDE_REGEX_PARAMETER_NAME}.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Callers of getRedundantLiterals other than this method do their own permission check.
		getPermissions().checkReadCurrentProject();
		return serializeObjectToHttp(
				getRedundantLiterals(query, determineHistoryOption(query), getProjectStorageSystem(),
						getServiceInfo()), query);
	}

	/**
	 * If we're interested in a certain component or architecture, we first extract the files which are relevant and
	 * then only consider the literals which are occurring in (one of) those files
	 */
	private static PairList<String, CounterSet<String>> filterLiteralsByPath(
			PairList<String, CounterSet<String>> originalLiterals, String uniformPath,
			boolean localScopeMetric, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorage) throws StorageException {

		// An empty path means the whole project, so no filtering is needed.
		if (uniformPath.isEmpty()) {
			return originalLiterals;
		}

		// The same filter is applied either way. Only the notion of a file belonging to the scope
		// changes, between architecture membership and path prefix.
		Function<Predicate<String>, PairList<String, CounterSet<String>>> filterLiteralsWithPredicate = predicate -> {
			PairList<String, CounterSet<String>> result = new PairList<>();
			originalLiterals.forEach(pair -> {
				// With local scope, a literal is kept only if every file it occurs in lies inside
				// the scope. Otherwise one file inside the scope is enough. The literal keeps its
				// counts from all files in either case, including files outside the scope.
				if (localScopeMetric) {
					/*
					 * If we're interested in literals which are local to the requested scope, then we want
					 * _all_ files containing this literal to belong to the architecture / component
					 */
					if (pair.getSecond().getKeys().stream().allMatch(predicate)) {
						result.add(pair.getFirst(), pair.getSecond());
					}
				} else if (pair.getSecond().getKeys().stream().anyMatch(predicate)) {
					result.add(pair.getFirst(), pair.getSecond());
				}
			});
			return result;
		};

		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			Set<String> sourcePaths = new HashSet<>(
					ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath, projectStorage,
							historyAccessOption));
			return filterLiteralsWithPredicate.apply(fileName -> sourcePaths.contains(fileName));
		} else {
			// This is a plain string prefix test, so "src/a" also matches "src/ab/...".
			return filterLiteralsWithPredicate.apply(fileName -> fileName.startsWith(uniformPath));
		}
	}

	/**
	 * Returns the redundant literals.
	 */
	public static List<RedundantLiteralInfo> getRedundantLiterals(
			HttpQuery query, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorage, ISolmeRioServiceInfo serviceInfo) throws ServiceException {

		// Callers must handle a null result: it means the analysis index does not exist, which is
		// not the same as an empty list.
		if (!projectStorage.hasIndex("redundantliterals")) {
			serviceInfo.getLogger()
					.error("Error retrieving redundant literals. Did you enable the analysis in the analysis " +
							"profile ('Other options')?");
			return null;
		}

		boolean localScopeMetric = query.getBooleanParameter(LOCAL_SCOPE_METRIC, DEFAULT_LOCAL_SCOPE_METRIC);

		// The include default ".*" matches everything. The exclude default is empty, and an empty
		// value yields no pattern, so nothing is excluded.
		Pattern includeLiteralPattern = getPatternParameter(query, INCLUDE_REGEX_PARAMETER_NAME, DEFAULT_INCLUDE_REGEX);
		Pattern excludeLiteralPattern = getPatternParameter(query, EXCLUDE_REGEX_PARAMETER_NAME, DEFAULT_EXCLUDE_REGEX);

		String cleanPath = UniformPathUtils.cleanPath(query.getTarget());
		PairList<String, CounterSet<String>> literalAndInfos = getLiteralInfos(historyAccessOption,
				projectStorage, localScopeMetric, cleanPath);

		int minLiteralSize = query.getIntParameter(MIN_LITERAL_SIZE, DEFAULT_MIN_LITERAL_SIZE);
		int minOccurrences = query.getIntParameter(MIN_OCCURRENCES, DEFAULT_MIN_OCCURRENCES);
		List<RedundantLiteralInfo> redundantLiterals = new ArrayList<>();
		for (int i = 0; i < literalAndInfos.size(); i++) {
			String literal = literalAndInfos.getFirst(i);
			// Both patterns use find(), so they match any substring of the literal, including its
			// quote characters.
			if (includeLiteralPattern != null && !includeLiteralPattern.matcher(literal).find()) {
				// doesn't match the included pattern
				continue;
			}
			if (excludeLiteralPattern != null && excludeLiteralPattern.matcher(literal).find()) {
				// matches the excluded pattern
				continue;
			}
			CounterSet<String> occurrencesByFile = literalAndInfos.getSecond(i);
			// The occurrence count is the total over all files, not the number of distinct files.
			if (occurrencesByFile.getTotal() < minOccurrences) {
				continue;
			}
			// For example, with minLiteralSize 5 the literal "abcd" counts as 4 and is skipped.
			if (literal.length() - 2 < minLiteralSize) {
				/*
				 * This accounts for the enclosing quotes so that 'abcd' is considered 4 characters long and
				 * not 6.
				 */
				continue;
			}
			redundantLiterals.add(new RedundantLiteralInfo(literal, occurrencesByFile));
		}

		// The sort is by total occurrences, highest first. Collections.sort is stable, so literals
		// with equal counts keep the index order.
		Comparator<RedundantLiteralInfo> byOccurencesReversed = Comparator
				.comparingInt(RedundantLiteralInfo::getOccurrences).reversed();
		Collections.sort(redundantLiterals, byOccurencesReversed);

		return redundantLiterals;
	}

	// Storage failures are wrapped as internal service errors, so callers only deal with
	// ServiceException.
	private static PairList<String, CounterSet<String>> getLiteralInfos(
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorage,
			boolean localScopeMetric, String cleanPath) throws ServiceException {
		try {
			PairList<String, CounterSet<String>> literalAndInfos = projectStorage
					.openProjectIndex(RedundantLiteralIndex.class, historyAccessOption).getAllEntries();

			return RedundantLiteralService.filterLiteralsByPath(literalAndInfos, cleanPath,
					localScopeMetric, historyAccessOption, projectStorage);
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Returns a pattern from the given parameter and a given fallback, or null if the regex is empty. Throws a
	 * {@link BadRequestException} if the regex cannot be compiled.
	 */
	private static Pattern getPatternParameter(HttpQuery query, String regexParameterName, String defaultRegex)
			throws BadRequestException {
		String parameterRegex = query.getStringParameter(regexParameterName, defaultRegex);
		// An empty regex turns off that filter entirely instead of compiling an empty pattern.
		if (!StringUtils.isEmpty(parameterRegex)) {
			try {
				return Pattern.compile(parameterRegex);
			} catch (PatternSyntaxException e) {
				throw new BadRequestException(
						"Could not compile submitted regex: " + parameterRegex + ". " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Holds information about a single redundant literal: the actual literal itself, the files and the number of
	 * occurrences
	 */
	public static class RedundantLiteralInfo {

		/** The actual literal. */
		@JsonProperty("literal")
		private final String literal;

		/** The occurrences of this literal within the whole system. */
		@JsonProperty("occurrences")
		private final int occurrences;

		/** The list of files each of this literal is occuring in. */
		@JsonProperty("files")
		private final List<String> files;

		/** Ctor. */
		public RedundantLiteralInfo(String literal, CounterSet<String> redundantLiteral) {
			this.literal = literal;
			// The count and file list are taken once at construction, so later changes to the
			// counter set do not affect them.
			occurrences = redundantLiteral.getTotal();
			files = new ArrayList<>(redundantLiteral.getKeys());
		}

		/** Getter */
		public List<String> getFiles() {
			return CollectionUtils.asUnmodifiable(files);
		}

		/** Getter */
		public String getLiteral() {
			return literal;
		}

		/** Getter */
		public int getOccurrences() {
			return occurrences;
		}
	}

}
