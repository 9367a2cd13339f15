/*
 * Receives webhook POSTs from the GitHub application and dispatches them by the event name in the
 * X-GitHub-Event header. A ping is answered before any configuration is loaded; every other event
 * must first pass an HMAC-SHA1 check against the configured webhook secret. Installation events
 * add or remove account entries in the GitHubInstallationIndex. Relevant pull request events
 * schedule GitHubPullRequestUpdateTrigger jobs through the inherited helper, and push events hand
 * the repository name to CommitHookService. Payloads are read by Jackson into small nested
 * classes, and every handled request answers with a plain-text "ok".
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubPullRequestUpdateTrigger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import org.apache.commons.codec.digest.HmacUtils;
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
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the incoming requests from the Melnevo GitHub application.
 */
@ASolmeRioService(scopes = ESolmeRioServiceScope.GLOBAL, id = "github-hook")
@ASolmeRioServiceDoc(description = "See the GitHub API for details: https://developer.github.com/webhooks/")
@ASolmeRioAnonymousService
public class GitHubApplicationWebHookService extends GitHubServiceBase {

	/**
	 * Only these actions schedule trigger jobs; any other pull request action, such as "labeled",
	 * is still answered with "ok" but changes nothing.
	 */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils
			.asHashSet("synchronize", "edited", "opened", "reopened", "closed");

	/**
	 * The order of steps matters: the method and event header are validated first, then ping
	 * returns early, and only requests that pass the signature check reach processEvent.
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		String event = getEvent(query);
		if (event.equals("ping")) {
			return ok();
		}

		GitHubApplicationDescription applicationDescription = openApplicationDescription();
		checkSignature(query, applicationDescription);

		try {
			return processEvent(event, query.getContent());
		} catch (SolmeRioException e) {
			// Any SolmeRioException from parsing or handling the payload is reported to the caller
			// as a bad request that carries the original message.
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/**
	 * Used both for dispatching and for the log lines in checkSignature; a null or empty header is
	 * rejected as a bad request.
	 */
	private static String getEvent(HttpQuery query) throws BadRequestException {
		String event = query.getXHeader("X-GitHub-Event");
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}
		return event;
	}

	/**
	 * GitHub signs its events. If we configured a secret, we should verify that it was really sent by GitHub.
	 */
	private void checkSignature(HttpQuery query, GitHubApplicationDescription applicationDescription)
			throws ServiceException {
		// With no secret configured, requests are accepted without any signature check.
		if (StringUtils.isEmpty(applicationDescription.webhookSecret)) {
			return;
		}

		String signatureHeader = query.getXHeader("X-Hub-Signature");
		if (StringUtils.isEmpty(signatureHeader)) {
			getLogger().error("Received GitHub request without signature: " + getEvent(query));
			throw new BadRequestException("Missing signature!");
		}

		// The HMAC is computed over the trimmed body, and hmacSha1Hex yields 40 lowercase hex
		// digits, so a matching header is "sha1=" followed by exactly those digits, with the same
		// case.
		String expectedSignature = "sha1=" + HmacUtils.hmacSha1Hex(applicationDescription.webhookSecret,
				query.getContent().trim());
		// MessageDigest.isEqual compares the whole arrays instead of stopping at the first
		// differing byte, so the response time does not show how long a prefix matched.
		if (!MessageDigest.isEqual(expectedSignature.getBytes(StandardCharsets.UTF_8),
				signatureHeader.getBytes(StandardCharsets.UTF_8))) {
			getLogger().error("Received GitHub request with invalie signature: " + getEvent(query));
			throw new BadRequestException("Invalid signature!");
		}
	}

	/**
	 * Event names are matched case-sensitively, and any other event is acknowledged without
	 * action.
	 */
	private HttpResult processEvent(String event, String requestContent) throws SolmeRioException {
		switch (event) {
			case "installation":
				return handleInstallationEvent(requestContent);
			case "pull_request":
				return handlePullRequestEvent(requestContent);
			case "push":
				return handlePushEvent(requestContent);
			default:
				return ok();
		}
	}

	/**
	 * This single response is shared by every success path, including ping and ignored events.
	 */
	private static HttpResult ok() {
		return new HttpResult(EMimeType.PLAIN, "ok");
	}

	/** Creates or deletes an installation in the {@link GitHubInstallationIndex} on the server. */
	private HttpResult handleInstallationEvent(String requestContent) throws SolmeRioException {
		// A failure here is thrown as SolmeRioException and turned into a BadRequestException by
		// process.
		InstallationEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(requestContent,
				InstallationEventPayload.class);

		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class, null);
		// The index is keyed by account name: "created" stores that name with the installation id,
		// "deleted" removes it by name, and any other action leaves the index unchanged.
		switch (payload.action) {
			case "created":
				installationIndex.addInstallation(payload.installation.getAccountName(), payload.installation.getId());
				break;
			case "deleted":
				installationIndex.removeInstallation(payload.installation.getAccountName());
				break;
		}

		return ok();
	}

	/**
	 * Schedules a trigger in all Melnevo projects that contain a trigger consuming the repository for which the pull
	 * request refers to. Melnevo uses these triggers to handle merge-request or GitHub pull-request updates automatically
	 * (e.g. status checks).
	 */
	private HttpResult handlePullRequestEvent(String requestContent) throws SolmeRioException {
		PullRequestEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(requestContent,
				PullRequestEventPayload.class);

		if (RELEVANT_PULL_REQUEST_ACTIONS.contains(payload.action)) {
			// The pull request number is passed as the id, and the overload used leaves the source
			// branch null.
			schedulePullRequestUpdateTriggers(payload.repository.fullName, payload.number,
					GitHubPullRequestUpdateTrigger.class);
		}
		return ok();
	}

	/**
	 * Schedules all triggers that can consume the repository to which the push event refers.
	 */
	private HttpResult handlePushEvent(String requestContent) throws SolmeRioException {
		PushEventPayload payload = JsonUtils.deserializeFromJsonWithNullCheck(requestContent, PushEventPayload.class);

		String repository = payload.repository.fullName;
		CommitHookService.extractAndScheduleAffectedTriggers(repository, getServiceInfo().getRootStorageSystemProvider(),
				getServiceInfo().getMessageBroker(), null);

		return ok();
	}

	/**
	 * Only the fields the handlers read are mapped from the JSON payload.
	 */
	private static class InstallationEventPayload {
		@JsonProperty("action")
		private String action;
		@JsonProperty("installation")
		private GithubMachineManClient.Installation installation;
	}

	private static class PullRequestEventPayload {
		@JsonProperty("action")
		private String action;
		/**
		 * This is the pull request number within its repository, which is the value passed to the
		 * scheduled triggers.
		 */
		@JsonProperty("number")
		private long number;
		@JsonProperty("repository")
		private RepositoryPayload repository;
	}

	private static class PushEventPayload {
		@JsonProperty("repository")
		private RepositoryPayload repository;
	}

	/**
	 * full_name has the form "owner/repo" and is the key used both to find pull request triggers
	 * and to schedule push triggers.
	 */
	private static class RepositoryPayload {
		@JsonProperty("full_name")
		private String fullName;
	}
}
