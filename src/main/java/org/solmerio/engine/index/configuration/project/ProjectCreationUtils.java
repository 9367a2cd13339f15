/*
 * Validates the configuration of a new project against what is already stored, and finds the
 * analysis profile the project will use. checkProjectNameAndIdAndAlias first checks id, alias and
 * name in memory, then opens the project index to reject a taken id or alias, and last reads the
 * worker index to reject an id whose deletion job is running or queued. determineAnalysisProfile
 * requires exactly one of an embedded profile or a profile name, which it looks up in the profile
 * index. getAnalysisProfileNameForProject reads the stored configuration back from the project's
 * own partition.
 */
package org.solmerio.engine.index.configuration.project;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.SchedulerState;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utilities for project creation.
 */
public class ProjectCreationUtils {

	/** Valid format of a project id or alias */
	private static final String PROJECT_ID_REGEX = "^[-_.a-zA-Z0-9]+$";

	/**
	 * Check that the project configuration contains all mandatory information, that there is no duplicate ID or
	 * alias, and that the project is not currently scheduled for deletion.
	 */
	public static void checkProjectNameAndIdAndAlias(PartitionedStorageSystem rootStorageSystem,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {
		// Emptiness is tested before the format check, so an empty id gets the "missing" message
		// rather than the "invalid" one.
		if (StringUtils.isEmpty(projectConfiguration.getId())) {
			throw new ProjectConfigurationException("Missing project id!");
		}
		if (!isValidIdOrAlias(projectConfiguration.getId())) {
			throw new ProjectConfigurationException(
					"Invalid project id! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}
		// An empty alias is turned into null, which lets checkDuplicateIdOrAlias skip its alias
		// scan; a non-empty alias must match the same pattern as the id.
		if (StringUtils.isEmpty(projectConfiguration.getAlias())) {
			projectConfiguration.setAlias(null);
		} else if (!isValidIdOrAlias(projectConfiguration.getAlias())) {
			throw new ProjectConfigurationException(
					"Invalid project alias! May only contain alphanumeric characters, underscore, hyphen and dot.");
		}
		if (StringUtils.isEmpty(projectConfiguration.getName())) {
			throw new ProjectConfigurationException("Missing project name!");
		}
		// The storage lookups run only after every in-memory check has passed, so a malformed
		// configuration never opens the indexes.
		checkDuplicateIdOrAlias(rootStorageSystem, projectConfiguration);
		checkProjectNotBeingDeleted(rootStorageSystem, projectConfiguration);
	}

	/**
	 * Check if the ID or alias already exists.
	 */
	private static void checkDuplicateIdOrAlias(PartitionedStorageSystem rootStorageSystem,
			ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		ProjectIndex projectIndex = IndexUtils.openProjectIndex(rootStorageSystem);
		// Any stored value under the id means the id is taken, whatever that project's alias is.
		if (projectIndex.getValue(projectConfiguration.getId()) != null) {
			throw new ProjectConfigurationException(
					"Project with ID " + projectConfiguration.getId() + " already exists!");
		}
		if (projectConfiguration.getAlias() != null) {
			// Alias uniqueness is checked by scanning the info of every stored project; equals is
			// case-sensitive, so "Core" and "core" count as different aliases.
			for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
				if (projectConfiguration.getAlias().equals(projectInfo.getAlias())) {
					throw new ProjectConfigurationException("The alias is already in use by another project!");
				}
			}
		}
	}

	/**
	 * Check if alias or project ID have valid characters.
	 */
	public static boolean isValidIdOrAlias(String idOrAlias) {
		// matches needs the whole string to fit the pattern: "my-proj_1.0" passes, "my proj" fails
		// on the space, and an empty string fails because the class must match at least one
		// character.
		return idOrAlias.matches(PROJECT_ID_REGEX);
	}

	/**
	 * Check that a project with this name is currently not being deleted.
	 */
	private static void checkProjectNotBeingDeleted(PartitionedStorageSystem rootStorageSystem,
			ProjectConfiguration projectConfiguration) throws StorageException, ProjectConfigurationException {
		WorkerIndex workerIndex = IndexUtils.openGlobalIndex(rootStorageSystem, "worker", WorkerIndex.class);
		SchedulerState schedulerState = workerIndex.retrieveSchedulerState();
		// Without a stored scheduler state the method returns at once, and the job queue is not
		// read either.
		if (schedulerState == null) {
			// no scheduler run, don't need to check
			return;
		}

		// check running and enqueued jobs
		List<JobDescriptor> assignedJobs = schedulerState.getAssignedJobs(projectConfiguration.getId());
		List<JobDescriptor> queue = workerIndex.retrieveJobQueue();

		// Jobs assigned to this id and all queued jobs are merged into one set, so a job in both
		// is tested once; it blocks creation only if its trigger is the DeleteProjectTrigger class
		// name and its project name equals the new id.
		for (JobDescriptor descriptor : CollectionUtils.unionSet(assignedJobs, new Collection[] { queue })) {
			if (descriptor.getTriggerName().equals(DeleteProjectTrigger.class.getName())
					&& descriptor.getProjectName().equals(projectConfiguration.getId())) {
				throw new ProjectConfigurationException("Project with ID '" + projectConfiguration.getId()
						+ "' is currently being deleted. Can't create a new project with this name right now.");
			}
		}
	}

	/**
	 * Determine the analysis profile for a new project. Either an existing profile is referenced by name, or a profile
	 * is embedded into the configuration.
	 */
	public static AnalysisProfile determineAnalysisProfile(PartitionedStorageSystem rootStorageSystem,
			ProjectConfiguration projectConfiguration) throws ProjectConfigurationException, StorageException {

		AnalysisProfile embeddedProfile = projectConfiguration.getEmbeddedProfile();
		String profileName = projectConfiguration.getAnalysisProfileName();

		// Both sources present and both absent are rejected, so below either the embedded profile
		// is non-null or the name is non-empty.
		if (!StringUtils.isEmpty(profileName) && embeddedProfile != null) {
			throw new ProjectConfigurationException(
					"Project configuration has both embedded profile and referenced profile!");
		}
		if (StringUtils.isEmpty(profileName) && embeddedProfile == null) {
			throw new ProjectConfigurationException("Analysis profile not provided!");
		}

		AnalysisProfile profile = embeddedProfile;
		// Only a referenced name goes to the profile index; an embedded profile is returned
		// without any lookup.
		if (profile == null) {
			AnalysisProfileIndex profileIndex = IndexUtils.openAnalysisProfileIndex(rootStorageSystem);
			profile = profileIndex.getValue(profileName);

			if (profile == null) {
				throw new ProjectConfigurationException("No analysis profile found with name " + profileName + "!");
			}
		}

		return profile;
	}

	/**
	 * Returns the name of the profile used by the given project.
	 */
	public static String getAnalysisProfileNameForProject(String projectName, PartitionedStorageSystem rootStorageSystem) throws StorageException {
		// The project's data lives in the partition named after the project, and its "_meta" index
		// holds the configuration that is read here.
		IStorageSystem projectPartition = rootStorageSystem.getPartition(projectName);

		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);
		MetaIndex projectMetaIndex = (MetaIndex) projectStorageSystem.openIndex(MetaIndex.class, "_meta",
				null, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// For a project created with an embedded profile, determineAnalysisProfile required this
		// name to be empty.
		return projectConfiguration.getAnalysisProfileName();
	}

}
