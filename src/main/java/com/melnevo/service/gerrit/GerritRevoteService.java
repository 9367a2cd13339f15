/*
 * Schedules a fresh Gerrit vote for every open change that the project's Gerrit connectors can
 * see, and returns a list of strings reporting what was done. process gathers the Gerrit
 * connectors from the project's meta index and skips any with voting disabled. For each of the
 * others, revoteChangesVisibleToConnector takes the connector's account credentials and builds a
 * REST client. retrieveOpenChanges asks Gerrit for open changes after the connector's start date.
 * revoteOpenChanges maps each change to a local commit on a Gerrit branch, finds the last commit
 * on that branch and queues a GerritAnalysisResultUploadTrigger job for it. Skip and error
 * messages are added to the same list as the voted changes.
 */
package com.melnevo.service.gerrit;

import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploadTrigger;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnection;
import com.melnevo.index.repository.git.gerrit.GerritRestClient;
import com.melnevo.index.repository.git.gerrit.GerritUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;

/** Triggers re-voting on of open Gerrit changes */
@ASolmeRioService(id = "gerrit-revote", scopes = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Revotes all open Gerrit issues in the project. This can be used in case URLs have changed, e.g. in case findings IDs have changed due to a breaking change.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description = "The list of changes voted on.")
public class GerritRevoteService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The DELETE project permission is required before any connector or index is read.
		getPermissions().checkProjectPermission(EProjectPermission.DELETE);
		List<String> votedChanges = new ArrayList<>();
		List<ConnectorConfiguration> gerritConnectors = GerritAnalysisResultUploadTrigger.getAllGerritConnectors(
				openProjectIndex(MetaIndex.class, null));
		// With no connectors the response is a single message string, not a list.
		if (gerritConnectors.isEmpty()) {
			return serializeObjectToHttp("No Gerrit connector configured for project " + info.getProjectName(), query);
		}

		for (ConnectorConfiguration connectorConfiguration : gerritConnectors) {
			if (CommitVotingTriggerBase.isVotingEnabled(connectorConfiguration)) {
				votedChanges.addAll(revoteChangesVisibleToConnector(connectorConfiguration));
			} else {
				// Disabled connectors add a note to the result list instead of failing, so other
				// connectors are still handled.
				votedChanges.add("Voting disabled for Gerrit Connector '" + connectorConfiguration.getIdentifier()
						+ "'. Skipping.");
			}
		}
		return serializeObjectToHttp(votedChanges, query);
	}

	/**
	 * Retrieves the list of open changes in the scope of the Gerrit connector and
	 * triggers re-voting using the uploader credentials of the provided Gerrit
	 * connectors.
	 *
	 * @return the list of changes that are voted on with references to their
	 *         branch, commit ID and patchset number.
	 */
	private List<String> revoteChangesVisibleToConnector(ConnectorConfiguration gerritConnector)
			throws StorageException, BadRequestException {

		Optional<ExternalCredentials> accountCredentialsOption = GerritAnalysisResultUploadTrigger.getGerritAccountCredentials(gerritConnector, info.getRootStorageSystemProvider());
		// Missing credentials are logged and reported as a one-element list, so process continues
		// with the next connector.
		if (!accountCredentialsOption.isPresent()) {
			String errorMessage = "Could not found account credentials used in connector: " + gerritConnector + ". Skipping.";
			getLogger().error(errorMessage);
			return Collections.singletonList(errorMessage);
		}
		ExternalCredentials externalCredentials = accountCredentialsOption.get();

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryRevisionIndex revIndex = openProjectIndex(RepositoryRevisionIndex.class, null);
		// One query to Gerrit per connector; a failure there throws BadRequestException, which
		// process does not catch, so it aborts the whole request.
		List<ChangeInfo> openChanges = retrieveOpenChanges(gerritConnector, createGerritRestClient(gerritConnector, externalCredentials));
		return revoteOpenChanges(commitDescriptorIndex, repositoryLogIndex, revIndex, openChanges);
	}

	/**
	 * Triggers voting for superseded (latest) patch set on the provided Gerrit branches.
	 *
	 * @param openChanges the open changes information from Gerrit
	 * @return the list of changes that are voted on with references to their
	 * branch, commit ID and patch set number.
	 */
	private List<String> revoteOpenChanges(CommitDescriptorIndex commitDescriptorIndex, RepositoryLogIndex repositoryLogIndex, RepositoryRevisionIndex revIndex, List<ChangeInfo> openChanges) throws StorageException {
		List<String> votedIssues = new ArrayList<>();
		for (ChangeInfo changeInfo : openChanges) {
			// A change with no revisions has nothing to map to a commit and is skipped.
			if (changeInfo.revisions.isEmpty()) {
				continue;
			}
			// Only the first entry of the revisions map is used; its key is the revision id looked
			// up locally, and its value supplies the patch set number.
			Map.Entry<String, RevisionInfo> revEntry = changeInfo.revisions.entrySet().iterator().next();
			Optional<CommitDescriptor> commit = revIndex.getFirstCommit(revEntry.getKey());
			// The change is skipped with a warning if no local commit has that revision or if the
			// commit is not on a Gerrit branch.
			if (!(commit.isPresent() && GerritRepositoryConnection.isGerritBranch(commit.get().getBranchName()))) {
				getLogger().warn("Found open change whose most recent commit is not a Gerrit branch in Melnevo: "
						+ revEntry.getKey() + ". Skipping...");
				continue;
			}
			String branchName = commit.get().getBranchName();
			// The job is scheduled on the last commit of the branch, chosen from all of the
			// branch's commits with the repository log, not on the commit found for the revision.
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils
					.getLastCommitOnBranch(commitDescriptorIndex.getCommitsForBranch(branchName),
							repositoryLogIndex);
			if (!schedulingCommit.isPresent()) {
				getLogger().error("Could not find viable commit on branch of: " + branchName);
				continue;
			}

			// The job is handed to the message broker, so the list records changes for which a
			// vote was scheduled.
			SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(),
					new JobDescriptor(info.getProjectName(), GerritAnalysisResultUploadTrigger.class,
							schedulingCommit.get(), "Forced revote by user."));
			// For example, branch "b", revision key "r" and patch set 3 give "b:r - Patchset 3".
			votedIssues.add(branchName + ":" + revEntry.getKey() + " - Patchset " + revEntry.getValue().number);
		}
		return votedIssues;
	}

	/** Creates a gerrit rest client using the provided external credentials */
	private GerritRestClient createGerritRestClient(ConnectorConfiguration gerritConnector, ExternalCredentials externalCredentials) throws BadRequestException {
		try {
			return new GerritRestClient(externalCredentials.uri, externalCredentials.username, externalCredentials.password,
					Collections.emptyList(), 360,
					GerritAnalysisResultUploadTrigger.getRestClientAuthenticationMode(gerritConnector), getLogger());
		} catch (URISyntaxException e) {
			// A URI that cannot be parsed becomes a BadRequestException naming the URI and user,
			// which ends the whole request.
			throw new BadRequestException("Could not create Gerrit rest connection to " + externalCredentials.uri
					+ " for user " + externalCredentials.username, e);
		}
	}

	/** Retrieves all open changes in Gerrit represented by the provided connector */
	private static List<ChangeInfo> retrieveOpenChanges(ConnectorConfiguration gerritConnector, GerritRestClient client) throws BadRequestException {
		String startRevision = gerritConnector.getOptionValue("Start revision");
		// The connector's "Start revision" option must parse as a date; it limits which open
		// changes are fetched.
		Optional<ZonedDateTime> startDate = ConnectorUtils.parseDate(startRevision);
		if (!startDate.isPresent()) {
			// An unparseable start date is treated as a configuration error and aborts the request
			// rather than skipping the connector.
			throw new BadRequestException("Connector " + gerritConnector.getIdentifier() +
					" has a startRevision that cannot be parsed to date: " + startRevision);
		}
		try {
			// The start date is passed as epoch seconds, together with the connector's "Project
			// Name" option.
			return client.getOpenChangesAfter(gerritConnector.getOptionValue("Project Name"),
					startDate.get().toEpochSecond());
		} catch (IOException e) {
			// Network or read failures are wrapped so the caller gets a bad-request error naming
			// the connector.
			throw new BadRequestException(
					"Could not query open changes for connector " + gerritConnector.getIdentifier(), e);
		}
	}

}
