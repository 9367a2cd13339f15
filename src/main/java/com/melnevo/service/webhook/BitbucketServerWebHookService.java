/*
 * Receives Bitbucket Server web-hook POSTs on an anonymous endpoint and dispatches them on the
 * X-Event-Key event. A push schedules pull request update triggers for each changed ref and then
 * commit-hook triggers. Opened, modified, merged or declined pull requests schedule update
 * triggers, and deleted ones are removed from the index. Every other event is ignored. Each
 * handler parses the JSON body into the small nested types at the end and builds a lower-case
 * repository full name that serves as the lookup key.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketInstallationRepositories;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerPullRequestUpdateTrigger;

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
 * Service to handle incoming web-hook requests from on-premise Bitbucket.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "bitbucket-server-hook", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the Bitbucket on-premise server.")
public class BitbucketServerWebHookService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Any method other than POST is refused before the body is read.
		query.checkMethod(EHttpMethod.POST);

		String event = getEventFromQuery(query, "X-Event-Key");

		switch (event) {
		case "repo:refs_changed":
			handleRepoPushEvent(query.getContent());
			break;
		case "pr:opened":
		case "pr:modified":
		case "pr:merged":
		case "pr:declined":
			handlePullRequestEvent(query.getContent());
			break;
		case "pr:deleted":
			handleDeletePullRequestEvent(query.getContent());
			break;
		default:
			// Unhandled events still get a success result.
			break;
		}
		return createSuccessResult();
	}

	/** Handle pull request change. */
	private void handlePullRequestEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPullRequestEvent pullRequestPayload;
		try {
			pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
					BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			// A body that fails to parse becomes a 400 that keeps the original cause.
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		// Builds "<project>/repos/<slug>" in lower case, so PROJ and My-Repo give
		// "proj/repos/my-repo"; the push and delete handlers build the same form, so all three
		// paths address the same repository.
		String repositoryFullName = (pullRequestPayload.pullRequest.getTargetProjectKey() + "/repos/"
				+ pullRequestPayload.pullRequest.getRepoSlug()).toLowerCase();
		schedulePullRequestUpdateTriggers(repositoryFullName, pullRequestPayload.pullRequest.getId(),
                BitbucketServerPullRequestUpdateTrigger.class);
	}

	/** Handle pull request deletion. */
	private void handleDeletePullRequestEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPullRequestEvent pullRequestPayload;
		try {
			pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
					BitbucketPullRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		String repositoryFullName = (pullRequestPayload.pullRequest.getTargetProjectKey() + "/repos/"
				+ pullRequestPayload.pullRequest.getRepoSlug()).toLowerCase();
		// Removes the pull request with this id from the index for the repository, instead of
		// scheduling an update.
		deletePullRequestsFromIndex(repositoryFullName, pullRequestPayload.pullRequest.getId());
	}

	/** Handle push event. */
	private void handleRepoPushEvent(String payload) throws BadRequestException, StorageException {
		BitbucketPushEvent pushPayload;
		try {
			pushPayload = JsonUtils.deserializeFromJson(payload, BitbucketPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		String repositoryFullName = (pushPayload.repository.getProjectKey() + "/repos/"
				+ pushPayload.repository.getSlug()).toLowerCase();

		for (PushChangeDetails change : pushPayload.changes) {
			// For every ref in the push, Long.MIN_VALUE is passed in place of a pull request id,
			// together with that change's ref id.
			schedulePullRequestUpdateTriggers(repositoryFullName, Long.MIN_VALUE, change.refId,
                    BitbucketServerPullRequestUpdateTrigger.class);
		}

		// Commit-hook triggers are scheduled once per push, after the per-ref loop.
		CommitHookService.extractAndScheduleAffectedTriggers(repositoryFullName,
				getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getMessageBroker(), null);
	}

	/** Representing a Bitbucket push event */
	private static class BitbucketPushEvent {
		/**
		 * The repository
		 */
		@JsonProperty("repository")
		private BitbucketInstallationRepositories.InstallationRepository repository;

		/**
		 * Changes
		 */
		@JsonProperty("changes")
		private PushChangeDetails[] changes;
	}

	/** Representing a Bitbucket push change details */
	private static class PushChangeDetails {
		/**
		 * Push's reference ID (ref names)
		 */
		@JsonProperty("refId")
		private String refId;

	}

	/** Representing a Bitbucket pull request event */
	private static class BitbucketPullRequestEvent {
		/**
		 * The pull request
		 */
		@JsonProperty("pullRequest")
		private BitbucketServerPullRequest.PullRequest pullRequest;
	}
}
