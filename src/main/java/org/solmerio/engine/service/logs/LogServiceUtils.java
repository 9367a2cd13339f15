package org.solmerio.engine.service.logs;

import com.google.common.base.Preconditions;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.run.Worker;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.index.shared.TimestampedObjectBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.JavaScriptErrorIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.io.LimitedWriter;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains common tasks and constants of all log services to avoid duplication.
 */
public class LogServiceUtils {

	/** Display name of the pseudo project that holds maintenance jobs. */
	public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

	/** Display name which selects the logs of all projects. */
	public static final String ALL_PROJECTS = "All Projects";

	/** Name of the query parameter to specify the minimum {@link ELogLevel}. */
	public static final String MIN_SEVERITY_PARAMETER = "min-severity";

	/** Name of the query parameter to specify the project. */
	public static final String PROJECT_PARAMETER = "project";

	/** Parses the minimum log level parameter */
	public static ELogLevel getMinLogLevel(HttpQuery query)
			throws ServiceException {
		String severity = query.getStringParameter(MIN_SEVERITY_PARAMETER);

		if (severity != null) {
			ELogLevel logLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class,
					severity);
			// Matching ignores case. An unknown level is rejected with a not-found error instead
			// of falling back to the default.
			if (logLevel == null) {
				throw new ServiceNotFoundException("Unknown log level: "
						+ severity);
			}
			return logLevel;
		}

		// When no min-severity parameter is given, the minimum level is INFO.
		return ELogLevel.INFO;
	}

	/** Parses the {@link #PROJECT_PARAMETER} parameter. */
	public static String getProject(HttpQuery query) {
		String project;
		// DELETE requests take the project from the request target. All other methods read the
		// project query parameter.
		if (query.getMethod() == EHttpMethod.DELETE) {
			// for DELETE, the project is passed as the target on the path
			project = query.getTarget();
		} else {
			project = query.getStringParameter(PROJECT_PARAMETER);
		}
		if (!StringUtils.isEmpty(project) && project.equals(MAINTENANCE_PROJECTS)) {
			// The maintenance display name is turned into the internal "##maintenance##" key,
			// which requiresGlobalLog treats as global. This check must come before the empty/"All
			// Projects" check, because that one maps to null.
			return "##maintenance##";
		}
		// An empty project, a missing one, or "All Projects" yields null. Null means no single
		// project is selected.
		if ( StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
			project = null;
		}
		return project;
	}

	/**
	 * Returns true if the given project has no value or refers to certain
	 * identifiers, which indicate that the project is not project-specific.
	 */
	public static boolean requiresGlobalLog(String project) {
		// A blank project name (whitespace only) also counts as global, not just null.
		return project == null || project.trim().isEmpty()
				|| "##maintenance##".equals(project);
	}

	/** Opens the project index for the given project. */
	@SuppressWarnings("unchecked")
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getProjectWorkerLogIndex(
			IStorageSystemProvider storageSystemProvider, String project)
			throws StorageException {
		Preconditions.checkNotNull(project, "project must not be null.");
		return openProjectIndex(ProjectWorkerLogIndex.class,
				storageSystemProvider, project);
	}

	/**
	 * Opens the project index for the given project. To be used if you already
	 * have access to a project's storage system.
	 */
	public static ProjectWorkerLogIndex getProjectWorkerLogIndex(
			SchemaAwareStorageSystem projectStorageSystem, String projectName)
			throws StorageException {

		Preconditions.checkNotNull(projectName, "projectName must not be null.");
		// Only projectStorageSystem selects the project. projectName is checked for null but not
		// used to open the index.
		return projectStorageSystem.openProjectIndex(
				ProjectWorkerLogIndex.class, null);
	}

	/** Returns the list of projects. */
	@SuppressWarnings("unchecked")
	public static List<ProjectInfo> getProjects(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		ProjectIndex projectIndex = IndexUtils.openGlobalIndex(
				storageSystemProvider, ProjectIndex.class);
		// Projects being deleted or reanalyzed are left out, so none of the getAll* methods open
		// indexes for them.
		return projectIndex.getAllEntries().extractSecondList().stream()
				.filter(project -> !project.isDeletingOrReanalyzing())
				.collect(Collectors.toList());
	}

	/** Returns the global worker log index. */
	@SuppressWarnings("unchecked")
	public static LogIndexBase<ShortWorkerLog, DetailedWorkerLog> getGlobalWorkerLogIndex(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return IndexUtils.openGlobalIndex(storageSystemProvider,
				WorkerLogIndex.class);
	}

	/** Returns the worker log indexes for all projects. */
	@SuppressWarnings("unchecked")
	public static PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> getAllWorkerLogIndexes(
			IStorageSystemProvider rootStorageProvider) throws StorageException {
		PairList<String, LogIndexBase<ShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();

		// The global index is always listed first under the maintenance key. The project indexes
		// follow in the order getProjects returns them.
		result.add("##maintenance##",
				(LogIndexBase<ShortWorkerLog, DetailedWorkerLog>) IndexUtils
						.openGlobalIndex(rootStorageProvider,
								WorkerLogIndex.class));

		for (ProjectInfo project : getProjects(rootStorageProvider)) {
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(rootStorageProvider,
							project.getId());
			result.add(project.getId(),
					projectStorageSystem.openProjectIndex(
							ProjectWorkerLogIndex.class, null));
		}

		return result;
	}

	/**
	 * Returns the critical event worker log indexes for all projects.
	 */
	public static PairList<String, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> getAllCriticalWorkerLogIndexes(
			IStorageSystemProvider rootStorageProvider) throws StorageException {
		PairList<String, LogIndexBase<CriticalEventShortWorkerLog, DetailedWorkerLog>> result = new PairList<>();

		CriticalEventWorkerLogIndex openGlobalIndex = IndexUtils
				.openGlobalIndex(
						rootStorageProvider,
						CriticalEventWorkerLogIndex.class);

		result.add("##maintenance##", openGlobalIndex);

		for (ProjectInfo project : getProjects(rootStorageProvider)) {
			SchemaAwareStorageSystem projectStorageSystem = IndexUtils
					.openProjectStorageSystem(rootStorageProvider,
							project.getId());
			result.add(project.getId(),
					projectStorageSystem.openProjectIndex(
							ProjectCriticalEventWorkerLogIndex.class, null));
		}
		return result;
	}

	/**
	 * Opens the critical event log index for the given project via the root
	 * storage provider.
	 */
	public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(
			IStorageSystemProvider rootStorageSystemProvider, String projectName)
			throws StorageException {
		return openProjectIndex(ProjectCriticalEventLogIndex.class,
				rootStorageSystemProvider, projectName);
	}

	/**
	 * Opens the global critical event worker log index.
	 */
	public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(
			IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		return IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				CriticalEventWorkerLogIndex.class);
	}

	/** Opens the requested index for the given project. */
	private static <T extends IProjectIndex> T openProjectIndex(
			Class<T> clazz, IStorageSystemProvider rootStorageSystemProvider,
			String projectName) throws StorageException {
		SchemaAwareStorageSystem projectStorage = IndexUtils
				.openProjectStorageSystem(rootStorageSystemProvider,
						projectName);
		return projectStorage
				.openProjectIndex(clazz, null);
	}

	/**
	 * Opens the critical event worker log index for the given project via the
	 * root storage provider.
	 */
	public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(
			IStorageSystemProvider rootStorageSystemProvider, String project)
			throws StorageException {
		
		return IndexUtils
				.openProjectStorageSystem(rootStorageSystemProvider,
						project)
				.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class,
						null);
	}

	/** Opens the global critical event index. */
	public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(
			IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		return IndexUtils.openGlobalIndex(rootStorageSystemProvider,
				CriticalEventLogIndex.class);
	}

	/**
	 * Returns the global and project critical event log indexes for all
	 * projects.
	 */
	public static PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
			IStorageSystemProvider rootStorageProvider) throws StorageException {
		PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();

		result.add("##maintenance##",
				getGlobalCriticalEventLogIndex(rootStorageProvider));

		for (ProjectInfo project : getProjects(rootStorageProvider)) {
			result.add(project.getId(),
					getProjectCriticalEventLogIndex(rootStorageProvider,
							project.getId()));
		}

		return result;
	}

	/** Opens the server's service log index. */
	public static ServiceLogIndex getGlobalServiceLogIndex(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return IndexUtils.openGlobalIndex(storageSystemProvider,
				ServiceLogIndex.class);
	}

	/** Returns the global log index for JavaScript errors. */
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getGlobalJavaScriptErrorLogIndex(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		return IndexUtils.openGlobalIndex(storageSystemProvider,
				JavaScriptErrorIndex.class);
	}

	/**
	 * Opens the project index for JavaScript errors for the given project.
	 */
	@SuppressWarnings("unchecked")
	public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
			IStorageSystemProvider storageSystemProvider, String project)
			throws StorageException {
		return openProjectIndex(ProjectJavaScriptErrorLogIndex.class,
				storageSystemProvider, project);
	}

	/**
	 * Returns the global and project JavaScript error log indexes for all
	 * projects.
	 */
	public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();

		result.add("##maintenance##",
				getGlobalJavaScriptErrorLogIndex(storageSystemProvider));

		for (ProjectInfo project : getProjects(storageSystemProvider)) {
			result.add(project.getId(), getProjectJavaScriptErrorLogIndex(
					storageSystemProvider, project.getId()));
		}

		return result;
	}

	/**
	 * Opens the project index for service logs for the given project.
	 */
	@SuppressWarnings("unchecked")
	public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(
			IStorageSystemProvider storageSystemProvider, String project)
			throws StorageException {
		return openProjectIndex(ProjectServiceLogIndex.class,
				storageSystemProvider, project);
	}

	/** Returns the global and project service log indexes for all projects. */
	public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
			IStorageSystemProvider storageSystemProvider)
			throws StorageException {
		PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();

		result.add("##maintenance##",
				getGlobalServiceLogIndex(storageSystemProvider));

		for (ProjectInfo project : getProjects(storageSystemProvider)) {
			result.add(project.getId(), getProjectServiceLogIndex(
					storageSystemProvider, project.getId()));
		}

		return result;
	}

	/**
	 * Returns the user name to be logged, or a salted hash of it if the user
	 * name should not be included in the log.
	 */
	public static String determineLoggedUserName(boolean includeUsername,
			String userPrincipalName, MetaIndex metaIndex) {

		if (includeUsername) {
			return userPrincipalName;
		}

		try {
			// Without the username, the logged name is "anon-" followed by the MD5 hex of the name
			// plus the server's salt. The same user therefore maps to the same pseudonym as long
			// as the salt stays the same.
			return "anon-"
					+ DigestUtils.md5Hex(userPrincipalName
							+ metaIndex.getUserPseudonymizationSalt());
		} catch (StorageException e) {
			// If the salt cannot be read, every user is logged as "anonymous" and is no longer
			// told apart.
			return "anonymous";
		}
	}

	/**
	 * Fetches the short logs for the given query parameters and index. Applies
	 * sorting and regex.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<SHORT_LOG_ENTRY> getShortLogs(
			LogFilteringParams params,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {

		long fetchStartTimestamp = params.getStartTimestamp();
		long fetchEndTimestamp = params.getEndTimestamp();
		boolean sortByNewestEntriesFirst = shouldSortByNewestEntriesFirst(
				fetchStartTimestamp, fetchEndTimestamp);

		// If start is after end, the bounds are swapped so the index is read from the later to the
		// earlier timestamp, newest first. For example, start 2000 and end 1000 fetch [1000, 2000]
		// with reversed order.
		if (sortByNewestEntriesFirst) {
			fetchStartTimestamp = params.getEndTimestamp();
			fetchEndTimestamp = params.getStartTimestamp();
		}

		Optional<Predicate<SHORT_LOG_ENTRY>> includeEntryPredicate = makeFilterPredicate(
				params.getFilterRegex(), params.isIncludeMatches(),
				params.isSearchDetailedLogs(), index);

		List<SHORT_LOG_ENTRY> logEntries = new ArrayList<>(index.getEntries(
				fetchStartTimestamp, fetchEndTimestamp,
				sortByNewestEntriesFirst));

		logEntries = filterEntries(logEntries, includeEntryPredicate);

		return sortAndTruncateResult(logEntries, params.getMaxResults(),
				sortByNewestEntriesFirst);
	}

	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Optional<Predicate<SHORT_LOG_ENTRY>> makeFilterPredicate(
			String filterRegex, boolean includeMatches,
			boolean searchDetailedLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {
		// A null or empty regex means no filtering, and every fetched entry is returned. An
		// invalid regex makes Pattern.compile throw PatternSyntaxException.
		if (StringUtils.isEmpty(filterRegex)) {
			return Optional.empty();
		}
		Pattern filterPattern = Pattern.compile(filterRegex,
				Pattern.CASE_INSENSITIVE);

		// Matching entries are kept when includeMatches is true and dropped when it is false. The
		// detailed log is looked up only when the short entry does not match and
		// searchDetailedLogs is set, so each short miss costs one index read.
		return Optional
				.of(logEntry -> (logEntry.matches(filterPattern) || (searchDetailedLogs && detailedLogMatches(
						logEntry.getTimestamp(), filterPattern, index)))
						== includeMatches);
	}

	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> boolean detailedLogMatches(
			long timestamp, Pattern filterPattern,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) {

		try {
			DETAILED_LOG_ENTRY detailedLog = index.getDetailedLog(timestamp);
			// A missing detailed log or a storage failure counts as a non-match. It does not abort
			// the filtering.
			if (detailedLog == null) {
				return false;
			}
			return detailedLog.matches(filterPattern);
		} catch (StorageException e) {
			return false;
		}
	}

	/**
	 * Returns true if the user supplied timestamps that indicate entries shall
	 * be fetched from the newest to the oldest entry.
	 */
	public static boolean shouldSortByNewestEntriesFirst(
			long startTimestamp, long endTimestamp) {
		// Equal timestamps sort oldest first.
		return startTimestamp > endTimestamp;
	}

	/** Filters entries based on the given filter regex. */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase> List<SHORT_LOG_ENTRY> filterEntries(
			List<SHORT_LOG_ENTRY> logs,
			Optional<Predicate<SHORT_LOG_ENTRY>> filterPredicate) {
		if (!filterPredicate.isPresent()) {
			return logs;
		}
		return CollectionUtils.filter(logs, filterPredicate.get());
	}

	/**
	 * Sorts the combined result if there are multiple indexes or nested indexes
	 * which are otherwise only sorted alone. In addition, the result is
	 * truncated if it is too big.
	 */
	public static <T extends TimestampedObjectBase> List<T> sortAndTruncateResult(
			List<T> logEntries, int maxResults, boolean sortNewestToTop) {
		if (sortNewestToTop) {
			// The result is sorted again here because entries combined from several indexes are
			// only ordered within each index. The reverse natural order puts the newest entries on
			// top.
			Collections.sort(logEntries, Collections.reverseOrder());
		} else {
			Collections.sort(logEntries);
		}

		// a non-positive maximum means no limit
		if (maxResults > 0 && logEntries.size() > maxResults) {
			// subList is only a view of the sorted list. The copy below detaches the result from
			// it, so later changes do not reach the backing list. With maxResults 50 and 120
			// entries, the first 50 in sort order are kept.
			logEntries = logEntries.subList(0, maxResults);
		}

		return new ArrayList<>(logEntries);
	}

	/**
	 * Returns the detailed log entry for the given timestamp or throws a
	 * {@link BadRequestException} if there is none.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> DETAILED_LOG_ENTRY getDetailedLogEntry(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			long timestamp) throws StorageException {
		// A timestamp with no detailed log is reported as a client error (HTTP 400), not as a
		// not-found response.
		return Optional.ofNullable(index.getDetailedLog(timestamp))
				.orElseThrow(() -> new BadRequestException(
						"Tried to load a detailed log that does not exist for timestamp "
								+ timestamp));
	}
	
	/**
	 * Calculates the log level frequency for the indexes of all projects
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> List<ProjectLogLevelFrequencies> obtainFrequencies(
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index) throws StorageException {
		
		List<ProjectLogLevelFrequencies> result = new ArrayList<>();
		
		PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> allProjectsAndIndexes = index.getAllProjectsAndIndexes();
		
		for (Pair<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> pair : allProjectsAndIndexes) {
			String project = pair.getFirst();
			int[] frequencies = pair.getSecond().getLogLevelFrequencies();
			
			// The internal maintenance key is replaced by its display name, so clients see
			// "Maintenance Jobs".
			if (Worker.isMaintenance(project)) {
				project = MAINTENANCE_PROJECTS;
			}
			
			result.add(new ProjectLogLevelFrequencies(project, frequencies));
		}
		
		return result;
	}
	
	/**
	 * Determine which index to use based on the given project.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> determineIndexForProject(
			String project,
			IStorageSystemProvider storageSystemProvider,
			CollectionUtils.FunctionWithException<IStorageSystemProvider, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> globalIndexProvider,
			CollectionUtils.BiFunctionWithException<IStorageSystemProvider, String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>, StorageException> projectIndexProvider
			) throws StorageException {
		// A null project is rejected here rather than being treated as global. Callers must first
		// map "all projects" themselves.
		Preconditions.checkNotNull(project);
		if (Worker.isMaintenance(project)) {
			return globalIndexProvider.apply(storageSystemProvider);
		} else {
			return projectIndexProvider.apply(storageSystemProvider, project);
		}
	}

	/**
	 * Creates a streaming HTTP response.
	 * 
	 * @param filename
	 *            The filename of the downloaded file.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> Response createLogDownload(
			String filename, LogFilteringParams params, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		StreamingOutput streamingOutput = getStreamingLogOutputFromIndex(
				params, maxChars, index);

		return Response.ok(streamingOutput, "text/plain")
				.header("Content-Disposition",
						"attachment; filename = " + filename + ".txt").build();
	}

	/**
	 * Returns a callback to write the output to be streamed.
	 * 
	 * @param maxChars
	 *            If a positive number is given, then the output length is
	 *            limited to the given number of characters. If a negative
	 *            number is given (or 0) no limit is applied.
	 */
	public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromIndex(
			LogFilteringParams params, int maxChars,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		List<SHORT_LOG_ENTRY> shortEventLogs = getShortLogs(params, index);

		return getStreamingLogOutputFromLogEntries(shortEventLogs, index,
				params, maxChars);
	}

	/**
	 * @see #getStreamingLogOutputFromIndex(LogFilteringParams, int,
	 *      LogIndexesWrapper)
	 */
	private static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> StreamingOutput getStreamingLogOutputFromLogEntries(
			List<SHORT_LOG_ENTRY> shortEventLogs,
			LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			LogFilteringParams params, int maxChars) {
		// Entries are fetched and filtered eagerly, before the response is built. Detailed logs
		// are read only while the body is streamed, one per entry.
		return (output -> {
			PrintWriter writer = getPrintWriter(output, maxChars);

			writer.print(printFiltersToCommentLine(params.getMaxResults(),
					maxChars, params.getStartTimestamp(),
					params.getEndTimestamp(),
					shouldSortByNewestEntriesFirst(params.getStartTimestamp(),
							params.getEndTimestamp()),
					params.getFilterRegex(), params.isIncludeMatches()));

			for (SHORT_LOG_ENTRY entry : shortEventLogs) {
				writer.write(entry.getFormattedLogEntry());
				writer.println();

				try {
					DETAILED_LOG_ENTRY details = index.getDetailedLog(
							entry.getTimestamp());
					// Entries without a detailed log get only their short line. Empty detailed
					// text is skipped as well, so no blank line is written.
					if (details == null) {
						continue;
					}
					String formattedLogEntry = details.getFormattedLogEntry();
					if (!StringUtils.isEmpty(formattedLogEntry)) {
						writer.write(formattedLogEntry);
						writer.println();
					}
				} catch (StorageException e) {
					// StreamingOutput may only throw IOException, so storage failures are wrapped.
					// By this point part of the body may already have been sent.
					throw new IOException(e);
				}
			}
			// Without this flush, buffered text in the BufferedWriter and the PrintWriter would be
			// lost, because the writer is never closed.
			writer.flush();
		});
	}

	/** Creates a print writer based on the output parameters. */
	private static PrintWriter getPrintWriter(OutputStream outputStream,
			int maxChars) {
		BufferedWriter internalWriter = new BufferedWriter(
				new OutputStreamWriter(outputStream, Charset.forName("UTF-8")));
		// LimitedWriter sits between the PrintWriter and the buffer, so the character cap covers
		// the header line and all entries. A maxChars of zero or less means no limit.
		if (maxChars > 0) {
			return new PrintWriter(new LimitedWriter(internalWriter, maxChars));
		}
		return new PrintWriter(internalWriter);
	}

	/** Prints used filters to comment line to be put into the download. */
	private static String printFiltersToCommentLine(int maxResults,
			int maxChars, long start, long end, boolean newestEntriesFirst,
			String regex, boolean included) {
		String sortingString;
		if (newestEntriesFirst) {
			sortingString = "newest first";
		} else {
			sortingString = "oldest first";
		}
		String includedString;
		if (included) {
			includedString = "included";
		} else {
			includedString = "excluded";
		}
		String regexString = regex + " (matching entries are " + includedString
				+ ")";
		// An empty regex replaces the text built above, so an included/excluded note is shown only
		// when a filter was actually applied.
		if (StringUtils.isEmpty(regex)) {
			regexString = "none (all entries match)";
		}
		String maxResultsString = String.valueOf(maxResults);
		if (maxResults <= 0) {
			maxResultsString = "unlimited";
		}
		String maxCharsString = String.valueOf(maxChars);
		if (maxChars <= 0) {
			maxCharsString = "unlimited";
		}
		// The bounds are printed in ascending order whatever the requested sort direction, so the
		// smaller timestamp always comes first.
		if (start > end) {
			long swap = end;
			end = start;
			start = swap;
		}

		return "Filters: " + "Max results: " + maxResultsString
				+ ", max characters: " + maxCharsString + ", start date "
				+ new Date(start).toString() + " (timestamp " + start
				+ "), oldest date: " + new Date(end).toString()
				+ " (timestamp " + end
				+ "), sorting: " + sortingString + ", regex: " + regexString
				+ "\n";
	}

}
