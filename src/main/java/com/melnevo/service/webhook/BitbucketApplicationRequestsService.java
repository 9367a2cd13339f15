/*
 * Receives the callbacks of a Bitbucket Cloud app on one anonymous endpoint and routes them by
 * query target. Installation payloads go into the global Bitbucket Cloud installation index.
 * Uninstall calls must carry a JWT whose issuer equals the payload's client key, and they then
 * remove the installation and its access token. Web-hook calls are JWT-verified against the same
 * index and, by event key, schedule pull request update triggers or commit-hook triggers.
 * Framework errors reach the caller as bad requests.
 */
package com.melnevo.service.webhook;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.melnevo.core.authenticate.bitbucket.BitbucketUtils;
import com.melnevo.core.authenticate.bitbucket.util.BitbucketPullRequest;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudPullRequestUpdateTrigger;

import java.util.HashMap;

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
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Service for managing bitbucket (cloud) repository installations. Handles all requests from the
 * Bitbucket Cloud to install, uninstall and web-hooks.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "bitbucket-app/", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Handles the incoming requests from the Bitbucket server.")
public class BitbucketApplicationRequestsService extends GitManagementPlatformWebhookServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			String target = query.getTarget();
			HttpResult result;

			// Only the uninstalled and web-hook targets go through
			// decodeAndVerifyJwtAuthorization; any target other than these three is rejected.
			switch (target) {
			case "installed":
				return handleInstallationEvent(query.getContent());
			case "uninstalled": {
				Jwt jwt = decodeAndVerifyJwtAuthorization(query);
				BitbucketCloudInstallationIndex.BitbucketInstallation installation = JsonUtils.deserializeFromJson(
						query.getContent(), BitbucketCloudInstallationIndex.BitbucketInstallation.class);
				// The issuer check ties the signed token to the installation named in the body, so
				// a token issued for client key A cannot uninstall client B; a body that parses to
				// null fails the same way.
				if (installation == null || !jwt.getIssuer().equals(installation.getClientKey())) {
					throw new BadRequestException("Invalid request: JWT issuer does not match client key for " + query);
				}
				// The handler parses the same content again, so the installation it removes is the
				// one whose key was just checked.
				return handleUninstallationEvent(query.getContent());
			}
			case "web-hook":
				result = processEvent(query);
				break;
			default:
				throw new BadRequestException("Invalid request: Unknown query target for " + query);
			}

			return result;
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/** Processes a bitbucket event. */
	private HttpResult processEvent(HttpQuery query) throws SolmeRioException, BadRequestException {
		// The returned token is not used here; the call is made for its exceptions, so a request
		// whose JWT fails to verify never reaches the handlers.
		decodeAndVerifyJwtAuthorization(query);

		String eventKey = query.getXHeader("X-Event-Key");

		switch (eventKey) {
		case "repo:push":
			return handlePushEvent(query.getContent());
		case "pullrequest:updated":
		case "pullrequest:created":
		case "pullrequest:fulfilled":
			return handlePullRequestEvent(query.getContent());
		// Other event keys are still answered with 200.
		default:
			return ok();
		}
	}

	/** Handles the pull request event. */
	private HttpResult handlePullRequestEvent(String payload) throws SolmeRioException {
		BitbucketPullRequest.UpdatedPullRequestData pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				BitbucketPullRequest.UpdatedPullRequestData.class);
		// Schedules the Bitbucket Cloud pull request update triggers for the repository full name
		// and pull request id taken from the payload.
		schedulePullRequestUpdateTriggers(pullRequestPayload.getData().getRepositoryFullName(),
				pullRequestPayload.getData().getPullRequest().getId(),
				BitbucketCloudPullRequestUpdateTrigger.class);
		return ok();
	}

	/** Handles the push event. */
	private HttpResult handlePushEvent(String payload) throws SolmeRioException {
		BitbucketPullRequest.UpdatedPullRequestData pushPayload = JsonUtils.deserializeFromJson(payload,
				BitbucketPullRequest.UpdatedPullRequestData.class);

		String bitbucketRepository = pushPayload.getRepositoryFullName();

		// Hands the repository name, the root storage provider and the message broker to the
		// commit-hook scheduling; the last argument is null.
		CommitHookService.extractAndScheduleAffectedTriggers(bitbucketRepository,
				getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getMessageBroker(), null);

		return ok();
	}

	/**
	 * Decodes the authorization header and verifies it based on the provided JWT token. Throws an exception if the
	 * authorization fails.
	 *
	 * @throws BadRequestException if the authorization fails.
	 */
	private Jwt decodeAndVerifyJwtAuthorization(HttpQuery query)
			throws BadRequestException {
		String authHeader = query.getAuthorizationHeader();
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query " + query);
		}

		// The limit of 2 keeps any further spaces inside the token: "JWT abc.def" yields ["JWT",
		// "abc.def"], while "JWT" alone yields one part and is rejected.
		String[] authParts = authHeader.split(" ", 2);
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query " + query);
		}

		// The scheme match is exact and case-sensitive, so "jwt abc" or "Bearer abc" fails here.
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query " + query);
		}

		try {
			BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class, null);
			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);
			// The validator, built on the installation index, fills both roles the reader factory
			// takes, so issuer checks and the signing secret both come from the stored
			// installations.
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(validator, validator);

			// The empty map adds no required-claim checks beyond the reader's own; the uninstall
			// path compares the issuer of the returned Jwt.
			return jwtReaderFactory.getReader(authParts[1]).readAndVerify(
					authParts[1],
					new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException |
				 JwtIssuerLacksSharedSecretException | StorageException e) {
			// Parse, verification, unknown-issuer, missing-secret and index-opening failures all
			// become a 400 with the library's message; the cause is not attached.
			throw new BadRequestException(
					"JWT verification of query (" + query + ") failed. " + e.getMessage());
		}
	}

	/** Handles the installation event. */
	private HttpResult handleInstallationEvent(String payload) throws SolmeRioException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				BitbucketCloudInstallationIndex.BitbucketInstallation.class);

		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		// Stores the payload as sent, so that later tokens from this client can be checked through
		// the same index.
		installationIndex.addInstallation(installationPayload);

		return ok();
	}

	/** Handles the uninstallation event. */
	private HttpResult handleUninstallationEvent(String payload) throws SolmeRioException {
		BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload = JsonUtils.deserializeFromJson(payload,
				BitbucketCloudInstallationIndex.BitbucketInstallation.class);

		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class,
				null);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class, null);

		// Both indexes are opened before anything is removed, so a failure to open either one
		// leaves the installation and its token in place; the token is found by installation
		// username and client key.
		installationIndex.removeInstallation(installationPayload);
		BitbucketUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());

		return ok();
	}

	/** Returns a 200 OK result as required from bitbucket. */
	private static HttpResult ok() {
		return new HttpResult(EMimeType.PLAIN, "ok");
	}
}
