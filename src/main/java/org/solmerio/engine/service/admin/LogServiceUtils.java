package org.solmerio.engine.service.admin;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.CriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.DetailedJavaScriptErrorLog;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.core.ProjectCriticalEventWorkerLogIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.ProjectJavaScriptErrorLogIndex;
import org.solmerio.engine.index.core.ProjectServiceLogIndex;
import org.solmerio.engine.index.core.ProjectWorkerLogIndex;
import org.solmerio.engine.index.core.WorkerLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortJavaScriptErrorLog;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortServiceLog;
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
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provides utility methods and constants for several services related to
 * displaying logs.
 */
public class LogServiceUtils {

    /**
     * Key which is returned (by the service) or can be accepted (by the
     * backend) if the log is not project specific.
     */
    public static final String ALL_PROJECTS = "All Projects";

    /**
     * Key which is returned (by the service) or can be accepted (by the
     * backend) if the log is for automated maintenance jobs.
     */
    public static final String MAINTENANCE_PROJECTS = "Maintenance Jobs";

    /** Parameter key indicating the minimum severity to display */
    public static final String MIN_SEVERITY_PARAMETER = "min-severity";

    /** Parameter key for the project to retrieve log entries for. */
    public static final String PROJECT_PARAMETER = "project";

    /**
     * Method to filter service logs only for the current project.
     * 
     * @param project
     *            The project the entry must contain.
     * @return Predicate to filter the service logs for the target belonging to
     *         the project.
     */
    public static Predicate<ShortServiceLog> getServiceLogProjectFilterPredicate(final String project) {
        // The project name must be followed by "/" or end the target, so a project named "a" does
        // not match targets containing "p/ab"; a null project matches targets containing "p/null".
        return new Predicate<ShortServiceLog>() {
            /** {@inheritDoc} */
            @Override
            public boolean test(ShortServiceLog element) {
                String target = element.getTarget();
                return target.contains("p/" + project + "/") || target.endsWith("p/" + project);
            }
        };
    }

    /**
     * Obtain the minimum log level specified in the query. If none is
     * specified, returns {@link ELogLevel#INFO}.
     */
    public static ELogLevel getMinLogLevel(HttpQuery query) throws ServiceException {
        // A missing parameter falls through to INFO. An unknown value is rejected rather than
        // silently defaulted.
        String minSeverity = query.getStringParameter(MIN_SEVERITY_PARAMETER);

        if (minSeverity != null) {
            // The match is case-insensitive, so "warn", "WARN" and "Warn" all select the same
            // level.
            ELogLevel minLogLevel = EnumUtils.valueOfIgnoreCase(ELogLevel.class, minSeverity);
            if (minLogLevel == null) {
                // An unknown level is reported as a not-found error.
                throw new ServiceNotFoundException("Unknown log level: " + minSeverity);
            }
            return minLogLevel;
        }

        return ELogLevel.INFO;
    }

    /**
     * Returns the project to obtain the log for. For a delete method, the query
     * target is returned. For all other methods, the
     * {@link #PROJECT_PARAMETER} is used.
     * <p>
     * Note that this methods does not ensure a valid project is returned. If no
     * value is specified in the requests null is returned.
     */
    public static String getProject(HttpQuery query) {
        String project = null;

        // DELETE requests carry the project in the query target instead of in a parameter.
        if (query.getMethod() == EHttpMethod.DELETE) {
            project = query.getTarget();
        } else {
            project = query.getStringParameter(PROJECT_PARAMETER);
        }

        // The maintenance label is mapped to the internal "##maintenance##" key, the same key used
        // for the global indexes below. This check must come before the null mapping.
        if (!StringUtils.isEmpty(project) && project.equals(MAINTENANCE_PROJECTS)) {
            return "##maintenance##";
        }

        // Empty and "All Projects" both collapse to null, meaning all projects.
        if (StringUtils.isEmpty(project) || project.equals(ALL_PROJECTS)) {
            project = null;
        }

        return project;
    }

    /**
     * Returns <code>true</code> if the project could refer to a global log file
     * as well, i.e. iff <code>project</code> is <code>null</code>, empty, or a
     * constant denoting a global log index.
     */
    public static boolean requiresGlobalLog(String projectId) {
        // A whitespace-only id is treated like an empty one here, although getProject only maps
        // truly empty values to null.
        return projectId == null || projectId.trim().isEmpty()
                || ("##maintenance##".equals(projectId));
    }

    /**
     * Returns the project index for worker logs.
     * 
     * @param projectName
     *            The name of the project for which the log should be retrieved.
     * @param projectStorageSystem
     *            storage system of project
     */
    public static ProjectWorkerLogIndex getProjectWorkerLogIndex(String projectName,
            SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
        // The name is only asserted non-null and is otherwise unused; the index comes from the
        // given storage system.
        CCSMAssert.isNotNull(projectName, "projectName must not be null.");
        return projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null);
    }

    /**
     * Returns the project infos for existing projects.
     */
    public static List<ProjectInfo> getProjects(IStorageSystemProvider storageSystemProvider) throws StorageException {

        // remember existing projects
        ProjectIndex projectIndex = IndexUtils.openGlobalIndex(storageSystemProvider, ProjectIndex.class);

        // Projects being deleted or reanalyzed are skipped, so their logs are not listed.
        return projectIndex.getAllEntries().extractSecondList().stream()
                .filter(project -> !project.isDeletingOrReanalyzing()).collect(Collectors.toList());
    }

    /**
     * Returns the global worker log index.
     */
    public static WorkerLogIndex getGlobalWorkerLogIndex(IStorageSystemProvider storageSystemProvider)
            throws StorageException {

        return IndexUtils.openGlobalIndex(storageSystemProvider, WorkerLogIndex.class);
    }

    /**
     * Returns all worker log indexes using the maintenance project key for
     * global logs and the project ids for project specific logs.
     *
     * @throws StorageException
     *             if an exception occurs accessing the storages.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllWorkerLogIndexes(
            IStorageSystemProvider rootStorageProvider, boolean isCritical) throws StorageException {
        // The global index is added first under "##maintenance##", followed by one entry per
        // project keyed by project id.
        PairList<String, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> result = new PairList<>();

        // add global log
        if (isCritical) {
            // The critical flag selects the critical-event worker index types, both globally and
            // per project.
            CriticalEventWorkerLogIndex openGlobalIndex = IndexUtils.openGlobalIndex(rootStorageProvider,
                    CriticalEventWorkerLogIndex.class);
            // The raw casts are needed because the concrete index types are not statically bound
            // to the caller's type parameters; a mismatch surfaces only when entries are used.
            result.add("##maintenance##", (LogIndexBase) openGlobalIndex);
        } else {
            result.add("##maintenance##",
                    (LogIndexBase) IndexUtils.openGlobalIndex(rootStorageProvider, WorkerLogIndex.class));
        }

        // Each project's own storage system is opened to reach its index.
        for (ProjectInfo project : getProjects(rootStorageProvider)) {
            SchemaAwareStorageSystem projectStorageSystem = IndexUtils.openProjectStorageSystem(rootStorageProvider,
                    project.getId());
            if (isCritical) {
                result.add(project.getId(),
                        (LogIndexBase) projectStorageSystem.openProjectIndex(ProjectCriticalEventWorkerLogIndex.class,
                                null));
            } else {
                result.add(project.getId(),
                        (LogIndexBase) projectStorageSystem.openProjectIndex(ProjectWorkerLogIndex.class, null));
            }
        }

        return result;
    }

    /**
     * @return the project critical event log index
     */
    public static ProjectCriticalEventLogIndex getProjectCriticalEventLogIndex(
            IStorageSystemProvider rootStorageSystemProvider, String projectName) throws StorageException {

        return openProjectIndex(ProjectCriticalEventLogIndex.class, rootStorageSystemProvider, projectName);
    }

    /**
     * @return the global critical event worker log index
     */
    public static CriticalEventWorkerLogIndex getGlobalCriticalEventWorkerLogIndex(
            IStorageSystemProvider rootStorageSystemProvider) throws StorageException {

        return IndexUtils.openGlobalIndex(rootStorageSystemProvider, CriticalEventWorkerLogIndex.class);
    }

    /**
     * Opens project index from project storage
     */
    private static <T extends IProjectIndex> T openProjectIndex(Class<T> clazz,
            IStorageSystemProvider rootStorageSystemProvider, String projectName) throws StorageException {

        SchemaAwareStorageSystem projectStorage = IndexUtils.openProjectStorageSystem(rootStorageSystemProvider,
                projectName);
        return projectStorage.openProjectIndex(clazz, null);
    }

    /**
     * Retrieves project critical event worker log
     */
    public static ProjectCriticalEventWorkerLogIndex getProjectCriticalEventWorkerLogIndex(
            IStorageSystemProvider rootStorageSystemProvider, String project) throws StorageException {

        return IndexUtils.openProjectStorageSystem(rootStorageSystemProvider, project)
                .openProjectIndex(ProjectCriticalEventWorkerLogIndex.class, null);
    }

    /**
     * Retrieves global critical event log
     */
    public static CriticalEventLogIndex getGlobalCriticalEventLogIndex(IStorageSystemProvider rootStorageSystemProvider)
            throws StorageException {
        return IndexUtils.openGlobalIndex(rootStorageSystemProvider, CriticalEventLogIndex.class);
    }

    /**
     * Retrieves all critical event log indexes
     */
    public static PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> getAllCriticalEventLogIndexes(
            IStorageSystemProvider rootStorageProvider) throws StorageException {
        // The global index again takes the "##maintenance##" key, so callers can treat it like a
        // project.
        PairList<String, LogIndexBase<ShortCriticalEventLog, DetailedServiceLog>> result = new PairList<>();

        // global index
        result.add("##maintenance##", getGlobalCriticalEventLogIndex(rootStorageProvider));

        // project indexes
        for (ProjectInfo project : getProjects(rootStorageProvider)) {
            result.add(project.getId(), getProjectCriticalEventLogIndex(rootStorageProvider, project.getId()));
        }

        return result;
    }

    /**
     * Retrieves service log index
     */
    public static ServiceLogIndex getGlobalServiceLogIndex(IStorageSystemProvider storageSystemProvider)
            throws StorageException {
        return IndexUtils.openGlobalIndex(storageSystemProvider, ServiceLogIndex.class);
    }

    /**
     * Retrieves JavaScript error index
     */
    public static JavaScriptErrorIndex getGlobalJavaScriptErrorLogIndex(IStorageSystemProvider storageSystemProvider)
            throws StorageException {
        return IndexUtils.openGlobalIndex(storageSystemProvider, JavaScriptErrorIndex.class);
    }

    /**
     * Retrieves JavaScript error log
     */
    public static LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog> getProjectJavaScriptErrorLogIndex(
            IStorageSystemProvider storageSystemProvider, String project) throws StorageException {

        return openProjectIndex(ProjectJavaScriptErrorLogIndex.class, storageSystemProvider, project);
    }

    /**
     * Retrieves all JavaScript error indexes
     */
    public static PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> getAllJavaScriptErrorLogIndexes(
            IStorageSystemProvider storageSystemProvider) throws StorageException {
        // This uses the same layout as the other getAll methods: global first, then one entry per
        // active project.
        PairList<String, LogIndexBase<ShortJavaScriptErrorLog, DetailedJavaScriptErrorLog>> result = new PairList<>();

        // global index
        result.add("##maintenance##", getGlobalJavaScriptErrorLogIndex(storageSystemProvider));

        // project indexes
        for (ProjectInfo project : getProjects(storageSystemProvider)) {
            result.add(project.getId(), getProjectJavaScriptErrorLogIndex(storageSystemProvider, project.getId()));
        }

        return result;
    }

    /** Return the project service log for given project */
    public static LogIndexBase<ShortServiceLog, DetailedServiceLog> getProjectServiceLogIndex(
            IStorageSystemProvider storageSystemProvider, String project) throws StorageException {

        return openProjectIndex(ProjectServiceLogIndex.class, storageSystemProvider, project);
    }

    /**
     * Retrieves all service log indexes
     */
    public static PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> getAllServiceLogIndexes(
            IStorageSystemProvider storageSystemProvider) throws StorageException {
        // This uses the same layout: the global service log under "##maintenance##", then
        // per-project service logs.
        PairList<String, LogIndexBase<ShortServiceLog, DetailedServiceLog>> result = new PairList<>();

        // Global index
        result.add("##maintenance##", getGlobalServiceLogIndex(storageSystemProvider));

        // Project indexes
        for (ProjectInfo project : getProjects(storageSystemProvider)) {
            result.add(project.getId(), getProjectServiceLogIndex(storageSystemProvider, project.getId()));
        }

        return result;
    }

    /**
     * Based on a logged in username, determines whether to return the real
     * username or a pseudonymized substitute.
     * 
     * @param includeUsername
     *            A boolean indicating if the real username should be used.
     * @param username
     *            The real username which may be replaced.
     * @param metaIndex
     *            The meta index to be used to retrieve the server-specific salt
     *            used for the pseudonymized names.
     */
    public static String determineLoggedUserName(boolean includeUsername, String username, MetaIndex metaIndex) {
        // When real names are requested, the name is returned unchanged.
        if (includeUsername) {
            return username;
        }

        // If reading the salt fails, the code falls back to a fixed name rather than failing the
        // caller.
        try {
            // Hashing the name together with the server-specific salt keeps a given user's
            // pseudonym stable on one server, while different servers give different pseudonyms.
            return "anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
        } catch (StorageException e) {
            // This leaves the username anonymized on any issues with the
            // salt, while not revealing any unnecessary information.
            return "anonymous";
        }
    }

}
