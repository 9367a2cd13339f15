package org.solmerio.engine.index.configuration.project;

import java.util.List;
import java.util.Set;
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
 * Utility class for cross-component functions related to project configuration.
 */
public class ProjectConfigurationUtils {

	/** The characters accepted for project ids. */
	private static final String PROJECT_ID_ALLOWED_CHARACTERS = "-_.a-zA-Z0-9";

	/** The regular expression that a project id has to match. */
	public static final Pattern PROJECT_ID_REGEX = Pattern.compile("^(?!aliases$)[" + PROJECT_ID_ALLOWED_CHARACTERS + "]+$");

	/**
	 * Regex to recognize the {@link #PROJECT_ID_ALLOWED_CHARACTERS}, to check if a
	 * String has forbidden characters.
	 */
	public static final Pattern PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX = Pattern.compile("[^" + PROJECT_ID_ALLOWED_CHARACTERS + "]+|aliases");

	/**
	 * Checks that the project name and ID are valid, i.e. non-empty and the ID not
	 * equals the reserved __global__ identifier and not yet taken.
	 *
	 * @param rootStorageSystemProvider
	 * 		the root storage system to open globalindices and project partition
	 * @param projectConfiguration
	 * 		the project configuration containing the id to check
	 * @throws ProjectConfigurationException
	 * 		if project id is reserved for global storage, empty or not
	 * 		valid, or if project with given id or alias already exists
	 * @throws StorageException
	 * 		on exceptions while checking for duplicate ID's
	 */
	public static void checkProjectNameAndIdAndAlias(IStorageSystemProvider rootStorageSystemProvider,
													 ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		// This check must stay separate because "__global__" consists only of allowed characters
		// and would pass the regex.
		if ("__global__".equals(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"__global__ is a reserved identifier and cannot be used as project id.");
		}

		if (StringUtils.isEmpty(projectConfiguration.getId())) {
			throw new ProjectConfigurationException("Missing project id!");
		}
		// The lookahead (?!aliases$) rejects only the exact id "aliases". Ids that merely contain
		// it, such as "aliases2", match.
		if (!isValidIdOrAlias(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}

		// The alias is optional, but if it's set, it has to be valid
		if (StringUtils.isEmpty(projectConfiguration.getAlias())) {
			// Cleanup empty alias
			projectConfiguration.setAlias(null);
		} else if (!isValidIdOrAlias(projectConfiguration.getAlias())) {
			throw new ProjectConfigurationException(
					"Invalid project alias! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}

		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}

		// The storage lookups run last, after the cheap local checks. By now an empty alias has
		// been set to null on the passed configuration, so the duplicate check skips it.
		checkDuplicateIdOrAlias(rootStorageSystemProvider, projectConfiguration);
		checkProjectNotBeingDeleted(rootStorageSystemProvider, projectConfiguration);
	}

	/**
	 * Checks for duplicate IDs and aliases.
	 */
	private static void checkDuplicateIdOrAlias(IStorageSystemProvider rootStorageSystemProvider,
												ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);
		// Only project ids are compared here. The alias is compared below against the aliases of
		// all stored projects.
		if (projectIndex.getProjectWithoutAliasResolution(projectConfiguration.getId()) != null) {
			throw new ProjectConfigurationException("Project with ID " + projectConfiguration.getId() + " already exists!");
		}
		if (projectConfiguration.getAlias() != null) {
			// This is a linear scan over every stored project.
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if (projectConfiguration.getAlias().equals(projectInfo.getAlias())) {
					throw new ProjectConfigurationException("The alias is already in use by another project!");
				}
			}
		}
	}

	/**
	 * Checks whether the given String is valid as a project identifier or alias.
	 */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		return PROJECT_ID_REGEX.matcher(idOrAlias).matches();
	}

	/**
	 * Throws if a delete job for the project is among the assigned jobs or in the
	 * job queue.
	 */
	private static void checkProjectNotBeingDeleted(IStorageSystemProvider rootStorageSystemProvider,
													ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(rootStorageSystemProvider, WorkerIndex.class);
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystemProvider);

		SchedulerState schedulerState = workerIndex.getSchedulerInformationAccess().retrieveState();
		// Without stored scheduler state no delete job can be assigned or queued, so the check
		// passes.
		if (schedulerState == null) {
			return;
		}

		List<JobDescriptor> assignedJobs = schedulerState.getAssignedJobs(projectConfiguration.getId());
		List<JobDescriptor> queue = schedulerState
				.getJobQueue(Scheduler.determineLiveProjects(projectIndex));
		@SuppressWarnings("unchecked")
		Set<JobDescriptor> assignedJobsAndQueue = CollectionUtils.unionSet(assignedJobs, queue);
		for (JobDescriptor descriptor : assignedJobsAndQueue) {
			// A delete job is recognized by its trigger class name and by a project name equal to
			// the new id.
			if (descriptor.getTriggerName().equals(DeleteProjectTrigger.class.getName())
					&& descriptor.getProjectName().equals(projectConfiguration.getId())) {
				throw new ProjectConfigurationException("Project with ID '" + projectConfiguration.getId()
						+ "' is currently being deleted. Can't create a new project with this name right now.");
			}
		}
	}

	/**
	 * Determine the analysis profile to use for a given project. If a project
	 * specifies its own profile (rather than the name of a shared one), this is
	 * used.
	 *
	 * @throws ProjectConfigurationException
	 *             if the profile cannot be resolved or is not valid.
	 */
	public static AnalysisProfile determineAnalysisProfile(IStorageSystemProvider rootStorageSystemProvider,
														   ProjectConfiguration projectConfiguration)
			throws ProjectConfigurationException, StorageException {
		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile();
		String profileName = projectConfiguration.getAnalysisProfileName();

		// Exactly one of profile name and embedded profile must be given. Either both present or
		// both missing is rejected.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}
		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile profile = embeddedProfile;
		if (profile == null) {
			AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystemProvider);
			// A referenced profile is looked up by name in the analysis profile index opened from
			// the root storage.
			profile = profileIndex.getValue(profileName);
			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}
		return profile;
	}

	/**
	 * Get the name of the {@link AnalysisProfile} for the given project.
	 */
	public static String getAnalysisProfileNameForProject(String projectName,
														  IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		ProjectConfiguration projectConfiguration = getProjectConfiguration(projectName, rootStorageSystemProvider);
		return projectConfiguration.getAnalysisProfileName();
	}

	/**
	 * Get the {@link ProjectConfiguration} for the given id.
	 */
	public static ProjectConfiguration getProjectConfiguration(String projectId,
															   IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		IStorageSystem projectPartition = rootStorageSystemProvider.openStorageSystem(projectId);
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		return projectConfiguration;
	}

	/**
	 * Get the {@link ProjectConfiguration} for the given IStorageSystem. This
	 * method is similar to the method above but blanks all embedded analysis
	 * profiles.
	 */
	public static ProjectConfiguration getProjectConfiguration(IStorageSystem projectStorageSystem)
			throws StorageException {
		SchemaAwareStorageSystem projectStorageSystem2 = new SchemaAwareStorageSystem(projectStorageSystem);
		MetaIndex projectMetaIndex = projectStorageSystem2.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);
		// The embedded profile is cleared on the object read from the index, so callers of this
		// overload never receive it.
		projectConfiguration.setEmbeddedProfile(null);
		return projectConfiguration;
	}

}
