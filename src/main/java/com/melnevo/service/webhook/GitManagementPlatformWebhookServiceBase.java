package com.melnevo.service.webhook;

import com.melnevo.index.repository.git.common.MergeRequestIndex;
import com.melnevo.index.repository.git.common.PullRequestUpdateTriggerBase;

import java.util.List;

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

/** This class contains common functionality used by Melnevo to implement its integration with GitHub and GitLab. */
public abstract class GitManagementPlatformWebhookServiceBase extends SolmeRioServiceBase {

	/** Creates jobs for all triggers that are affected by a change to a repository. */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId,
												   Class<? extends PullRequestUpdateTriggerBase<?>> triggerClass) throws StorageException {
		schedulePullRequestUpdateTriggers(repositoryName, pullRequestId, null, triggerClass);
	}

	/** Creates jobs for all triggers that are affected by a change to a repository. */
	protected void schedulePullRequestUpdateTriggers(String repositoryName, long pullRequestId,
												   String sourceBranchRefId, Class<? extends PullRequestUpdateTriggerBase<?>> triggerClass) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<ProjectInfo> projectInfos = projectIndex.getAllEntries().extractSecondList();
		for (ProjectInfo projectInfo : projectInfos) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));
			RepositoryToTriggerMappingIndex repoToTriggerIndex = storageSystem
					.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

			if (repoToTriggerIndex.getTriggerNamesForURL(repositoryName).isEmpty()) {
				continue;
			}

			String parameter = PullRequestUpdateTriggerBase.buildParameter(repositoryName, pullRequestId, sourceBranchRefId);
			JobDescriptor descriptor = new JobDescriptor(projectInfo.getId(), triggerClass,
					(CommitDescriptor) null, parameter,
					"Update for pull request '" + pullRequestId + "' received via web hook.");
			SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), descriptor);
		}
	}

	/**
	 * Deletes all merges requests for which the change came from. It is ensured that merge-requests are only deleted
	 * from projects that have a trigger consuming the repository for which the pull request refers to.
	 */
	protected void deletePullRequestsFromIndex(String repositoryName, long pullRequestId)
			throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		List<ProjectInfo> projectInfos = projectIndex.getAllEntries().extractSecondList();
		for (ProjectInfo projectInfo : projectInfos) {
			if (projectInfo.isDeletingOrReanalyzing()) {
				continue;
			}
			SchemaAwareStorageSystem storageSystem = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystemProvider().openStorageSystem(projectInfo.getId()));

			RepositoryToTriggerMappingIndex repoToTriggerIndex = storageSystem
					.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
			if (repoToTriggerIndex.getTriggerNamesForURL(repositoryName).isEmpty()) {
				continue;
			}

			MergeRequestIndex merReqIndex = storageSystem.openProjectIndex(MergeRequestIndex.class, null);
			merReqIndex.removeMergeRequest(pullRequestId);
		}
	}

	/**
	 * Returns the value of the header containing the event type. The name of the header is managemnt platform specific.
	 *
	 * @throws BadRequestException if the header is missing
	 */
	protected static String getEventFromQuery(HttpQuery query, String hostEventXHeader) throws BadRequestException {
		String event = query.getXHeader(hostEventXHeader);
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		return event;
	}
}
