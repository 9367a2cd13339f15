/*
 * Validates new project configurations and reads stored ones. Creation checks run in a fixed
 * order: format checks on ID, alias and name first, then storage lookups for a duplicate ID or
 * alias in the project index, and last a scan of the scheduler's assigned and queued jobs for a
 * pending deletion of the same ID. The first failing check throws ProjectConfigurationException.
 * The analysis profile comes from exactly one source: a profile embedded in the configuration, or
 * a name looked up in the analysis profile index. Stored configurations are read from the
 * MetaIndex of the project's own storage partition, keyed by the ProjectConfiguration class.
 */
package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.Scheduler;
import org.solmerio.engine.index.run.SchedulerState;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods related to {@link ProjectConfiguration}s.
 */
public class ProjectConfigurationUtils {

	/**
	 * The hyphen stands first so the character class reads it literally, and the dot is literal
	 * inside a class; for example "my-proj.v2" is allowed but "my proj" is not, because of the
	 * space.
	 */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/**
	 * Regular expression that matches a valid project ID or alias.
	 */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/** Like {@link #PROJECT_ID_REGEX}, but negated and a non-anchored substring match. */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern
			.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+");

	/**
	 * Checks that the project name and ID are valid and that the project doesn't already exist or is currently being
	 * deleted.
	 */
	public static void checkProjectNameAndIdAndAlias(IStorageSystemProvider rootStorageSystemProvider,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {

		// Calling equals on the literal means a null ID reaches the empty check below instead of
		// failing here.
		if ("__global__".equals(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"__global__ is a reserved identifier and cannot be used as project id.");
		}

		if (StringUtils.isEmpty(projectConfiguration.getId())) {
			throw new ProjectConfigurationException("Missing project id!");
		} else if (!isValidIdOrAlias(projectConfiguration.getId())) {
			throw new ProjectConfigurationException("Invalid project id! May only contain alphanumeric characters,"
					+ " underscore, hyphen and dot.");
		}

		// An empty alias is normalised to null on the passed configuration itself, so the
		// duplicate check below skips alias comparison and no empty alias is kept.
		if (StringUtils.isEmpty(projectConfiguration.getAlias())) {
			projectConfiguration.setAlias(null);
		} else if (!isValidIdOrAlias(projectConfiguration.getAlias())) {
			throw new ProjectConfigurationException("Invalid project alias! May only contain alphanumeric characters,"
					+ " underscore, hyphen and dot.");
		}

		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}

		// The storage lookups come after all format checks, so malformed input is rejected without
		// opening any index.
		checkDuplicateIdOrAlias(rootStorageSystemProvider, projectConfiguration);

		checkProjectNotBeingDeleted(rootStorageSystemProvider, projectConfiguration);
	}

	/** Validates whether project ID or alias are unique */
	private static void checkDuplicateIdOrAlias(IStorageSystemProvider rootStorageSystemProvider,
			ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {

		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);

		// Only the new ID is looked up here; the new alias is compared against existing aliases
		// separately below, and the ID is not compared to existing aliases.
		if (projectIndex.getProjectWithoutAliasResolution(projectConfiguration.getId()) != null) {
			throw new ProjectConfigurationException(
					"Project with ID " + projectConfiguration.getId() + " already exists!");
		}

		if (projectConfiguration.getAlias() != null) {
			// Linear scan over every registered project. The new alias is the receiver of equals,
			// so projects without an alias never match.
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if (projectConfiguration.getAlias().equals(projectInfo.getAlias())) {
					throw new ProjectConfigurationException("The alias is already in use by another project!");
				}
			}
		}
	}

	/**
	 * Check that an id or alias only contains alphanumeric characters, underscore, hyphen and dot.
	 */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		// matches() must cover the whole string and the class uses "+", so an empty string is
		// rejected.
		return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}

	/** Validate that the target project is not being deleted */
	private static void checkProjectNotBeingDeleted(IStorageSystemProvider rootStorageSystemProvider,
			ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, WorkerIndex.class);
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);

		SchedulerState schedulerState = workerIndex.getSchedulerInformationAccess().retrieveState();
		// If the scheduler has no stored state, there is nothing to scan and creation may proceed.
		if (schedulerState == null) { // No scheduler state stored, so no delete job can be scheduled
			return;
		}
		List<JobDescriptor> assignedJobs = schedulerState.getAssignedJobs(projectConfiguration.getId());
		// Queued jobs are taken only for the projects that Scheduler.determineLiveProjects
		// reports, while assigned jobs are taken for the new ID alone.
		List<JobDescriptor> queue = schedulerState
				.getJobQueue(Scheduler.determineLiveProjects(projectIndex));
		// Collecting into a set ensures uniqueness, so we don't process duplicate delete jobs
		for (JobDescriptor descriptor : CollectionUtils.unionSet(assignedJobs, queue)) {
			// A delete job is recognised by its trigger class name together with a project name
			// equal to the new ID.
			if (descriptor.getTriggerName().equals(DeleteProjectTrigger.class.getName())
					&& descriptor.getProjectName().equals(projectConfiguration.getId())) {
				throw new ProjectConfigurationException(
						"Project with ID '" + projectConfiguration.getId()
								+ "' is currently being deleted. Can't create a new project with this name right now.");
			}
		}
	}

	/** Determine the used analysis profile for a {@link ProjectConfiguration}. */
	public static AnalysisProfile determineAnalysisProfile(IStorageSystemProvider rootStorageSystemProvider,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile();
		String profileName = projectConfiguration.getAnalysisProfileName();

		// Having both a name and an embedded profile is rejected, as is having neither, so exactly
		// one source remains below.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}

		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		// An embedded profile is returned as is, without opening the analysis profile index.
		AnalysisProfile profile = embeddedProfile;
		if (profile == null) {
			AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystemProvider);
			profile = profileIndex.getValue(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/** Determine the analysis profile name used for the given project. */
	public static String getAnalysisProfileNameForProject(String projectName,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectName, rootStorageSystemProvider);
		return projectConfiguration.getAnalysisProfileName();
	}

	/** Return the project configuration for the given project. */
	public static ProjectConfiguration getProjectConfiguration(String projectName,
			IStorageSystemProvider rootStorageSystemProvider) throws StorageException {
		// The partition is opened by project name, wrapped so indexes resolve through its schema,
		// and the MetaIndex is opened with no dynamic name.
		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectName);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// Unlike the overload that takes a storage system, this one keeps any embedded profile on
		// the returned configuration.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		return projectConfiguration;
	}

	/**
	 * Reads the {@link ProjectConfiguration} from an existing project partition. Returned project configurations
	 * will not have an embedded profile - this will be dropped entirely.
	 */
	public static ProjectConfiguration getProjectConfiguration(IStorageSystem projectStorageSystem)
			throws StorageException {

		// Follows the same read path as the name-based overload but starts from a partition the
		// caller has already opened.
		MetaIndex projectMetaIndex = new SchemaAwareStorageSystem(projectStorageSystem)
				.openProjectIndex(MetaIndex.class, null);

		// The embedded profile is cleared on the object read from the index just before it is
		// returned.
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Drop the embedded profile
		projectConfiguration.setEmbeddedProfile(null);

		return projectConfiguration;
	}
}
