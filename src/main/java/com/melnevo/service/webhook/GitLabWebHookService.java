package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.index.CommitHookService;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Handles the incoming requests from the GitLab server.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "gitlab-hook")
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the GitLab server.")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		String event = getEventFromQuery(query, "X-Gitlab-Event");
		switch (event) {
			case "Push Hook":
				handlePushEvent(query.getContent());
				break;
			case "Merge Request Hook":
				handleMergeRequestEvent(query.getContent());
				break;
		}
		return createSuccessResult();
	}

	/**
	 * Determines all triggers that watch a Git repository, and schedules them so that the monitored Git repository
	 * URL corresponds to the one referenced in the Git push WebHook.
	 */
	private void handlePushEvent(String body) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent;
		try {
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(body, GitLabPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		CommitHookService.extractAndScheduleAffectedTriggers(pushEvent.repository.gitHttpUrl,
				getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getMessageBroker(), null);
	}

	/**
	 * Schedules a trigger in all Melnevo projects that contain a trigger consuming the repository for which the merge
	 * request refers to. Melnevo uses these triggers to handle merge-requests updates automatically (e.g.
	 * status checks).
	 */
	private void handleMergeRequestEvent(String body) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent;
		try {
			mergeRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(body, GitLabMergeRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		schedulePullRequestUpdateTriggers(mergeRequestEvent.project.pathWithNamespace, mergeRequestEvent.objectAttributes.iid,
				GitLabMergeRequestUpdateTrigger.class);
	}

	private static class GitLabPushEvent {
		@JsonProperty("repository")
		private GitLabRepository repository;
	}

	private static class GitLabRepository {
		@JsonProperty("git_http_url")
		private String gitHttpUrl;

	}

	private static class GitLabMergeRequestEvent {
		@JsonProperty("project")
		private GitLabProject project;
		@JsonProperty("object_attributes")
		private GitLabObjectAttributes objectAttributes;
	}

	private static class GitLabProject {
		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;
	}

	private static class GitLabObjectAttributes {
		@JsonProperty("iid")
		private long iid;
	}
}
