package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.util.function.BiConsumer;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Shared webhook logic. It fans one repository event out to every active project whose trigger
 * mapping knows the repository name.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends SolmeRioServiceBase {

	/**
	 * Schedules all merge request update triggers for the given repository name for the pull request with the given
	 * pullRequestId.
	 */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId,
			Class<? extends PullRequestUpdateTriggerBase<?>> triggerClass) throws StorageException {
		// Passes no source branch ref id.
		schedulePullRequestUpdateTriggers(repositoryName, pullRequestId, null, triggerClass);
	}

	/**
	 * Schedules all merge request update triggers for the given repository name for the pull request with the given
	 * pullRequestId, passing the given source branch ref id on to the triggers.
	 */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId,
			String sourceBranchRefId, Class<? extends PullRequestUpdateTriggerBase<?>> triggerClass)
			throws StorageException {
		runForEachProjectWithRepository(repositoryName,
				(projectInfo, projectStorageSystem) -> {
					String parameter = PullRequestUpdateTriggerBase
							.buildParameter(repositoryName, pullRequestId, sourceBranchRefId);
					// The raw Class cast lets the wildcard trigger class reach JobDescriptor. The
					// typed null selects the constructor taking a CommitDescriptor.
					JobDescriptor job = new JobDescriptor(projectInfo.getId(), (Class) triggerClass,
							(CommitDescriptor) null, parameter,
							"Update for pull request '" + pullRequestId + "' received via web hook.");

					SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), job);
				});
	}

	/** Deletes the given pull request from all merge request indices. */
	protected void deletePullRequestsFromIndex(String repositoryName, long pullRequestId) throws StorageException {
		runForEachProjectWithRepository(repositoryName,
				(projectInfo, projectStorageSystem) -> {
					// A BiConsumer cannot throw checked exceptions. Logging here also keeps one
					// project's storage failure from stopping the remaining projects.
					try {
						MergeRequestIndex mergeRequestIndex =
								projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
						mergeRequestIndex.removeMergeRequest(repositoryName, pullRequestId);
					} catch (StorageException e) {
						getLogger().error("Failed to delete pull request " + pullRequestId + " from " + repositoryName
								+ ": " + e.getMessage(), e);
					}
				});
	}

	/** Runs the provided consumer for each project that has the repository with the given name. */
	private void runForEachProjectWithRepository(String repositoryName,
			BiConsumer<ProjectInfo, SchemaAwareStorageSystem> projectAndProjectStorageSystemConsumer)
			throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		for (ProjectInfo projectInfo : projectIndex.getAllEntries().extractSecondList()) {
			// Projects being deleted or reanalyzed receive no jobs or index changes.
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}

			// The storage system is closed once the consumer returns, so consumers must not keep a
			// reference to it.
			try (SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()))) {
				RepositoryToTriggerMappingIndex mapping =
						projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
				// The lookup uses the name exactly as the caller built it. A different case or
				// format matches no project, and then nothing happens.
				if (mapping.getTriggerNamesForURL(repositoryName).isEmpty()) {
					continue;
				}

				projectAndProjectStorageSystemConsumer.accept(projectInfo, projectStorageSystem);
			}

		}
	}

	/**
	 * Gets the event from the query.
	 *
	 * @throws BadRequestException if the event header is not set or empty.
	 */
	protected static String getEventFromQuery(HttpQuery query, String eventXHeader) throws BadRequestException {
		String event = query.getXHeader(eventXHeader);
		// A null or empty header is rejected with a bad request before any payload parsing.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		return event;
	}
}
