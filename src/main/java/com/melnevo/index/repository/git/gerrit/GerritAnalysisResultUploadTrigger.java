/*
 * Posts a commit's analysis result to Gerrit as a review, using the hooks of
 * CommitVotingTriggerBase. isRelevantCommit keeps only commits on Gerrit branches that do not come
 * from finding blacklist uploads. isRelevantLogEntry and getConnector both look up a Gerrit
 * connector by the log entry's repository identifier. performVoting reads the credentials, review
 * label, authentication mode and vote include patterns from that connector's options. It then
 * opens the needed project indexes, hands everything to a GerritAnalysisResultUploader and runs
 * it.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.CollectionOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Analysis trigger for Gerrit. Uploads the analysis result review to the Gerrit
 * server.
 */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	@Override
	protected void performVoting(CommitDescriptor schedulingCommit,
			CommitDescriptor analysisCommit, RepositoryLogEntry repositoryLogEntry,
			ConnectorConfiguration connector) throws StorageException {
		Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(
				connector, rootStorageSystemProvider);
		// Theoretically this can never happen because the getGerritAccountCredentials
		// method always returns a present optional
		if (!accountCredentialsOptional.isPresent()) {
			getLogger().error("Gerrit account credentials not found");
			return;
		}

		try {
			ExternalCredentials externalCredentials = accountCredentialsOptional
					.get();
			// Argument order matters: ignore yellow for votes, then ignore yellow for comments,
			// then detailed line comments.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled(connector),
					isIgnoreYellowFindingsForCommentsEnabled(connector),
					isDetailedLineCommentsEnabled(connector));

			// Tracked findings and the finding blacklist are read as of the scheduling commit's
			// branch and timestamp, so the review shows findings at that commit. The other indexes
			// are opened without a history option.
			HistoryAccessOption historyAccessForSchedulingCommit = HistoryAccessOption
					.readTimestamp(schedulingCommit.getBranchName(),
							schedulingCommit.getTimestamp());

			// The raw job parameter string is handed to the uploader unchanged, together with the
			// alias of the current project.
			GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
					schedulingCommit, getProjectAlias(), jobDescriptor.getParameter(),
					getReviewLabel(connector),
					getRestClientAuthenticationMode(connector),
					openIndexInProject(CommitDescriptorIndex.class),
					repositoryLogIndex,
					openIndexInProject(RepositoryLogFileIndex.class),
					openIndexInProject(TrackedFindingsByIdIndex.class,
							historyAccessForSchedulingCommit),
					openIndexInProject(FindingChurnListIndex.class),
					openIndexInProject(FindingBlacklistIndex.class,
							historyAccessForSchedulingCommit),
					openRawStoreInProject("elementhistory",
							ElementHistoryIndex.class),
					gerritConfigurationParameters,
					getMelnevoBaseUrl(), externalCredentials,
					getVoteIncludePatterns(connector),
					connector.getIdentifier(), getLogger());
			// A SolmeRioException from building or running the upload is only logged, so the
			// trigger does not fail because of it.
			gerritAnalysisResultUploader.execute();
		} catch (SolmeRioException e) {
			getLogger().error("Problem uploading review to Gerrit", e);
		}
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		// Both conditions must hold. A commit on a Gerrit branch is still skipped if its log
		// entry's repository identifier starts with "Finding blacklist uploads".
		return GerritRepositoryConnection.isGerritBranch(commit.getBranchName()) &&
				!StringUtils.startsWith(repositoryLogIndex.getEntry(commit).getRepositoryIdentifier(), "Finding blacklist uploads");
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntry repositoryLogEntry) throws StorageException {
		// True only if some Gerrit connector's identifier exactly equals the entry's repository
		// identifier.
		return getGerritConnector(repositoryLogEntry.getRepositoryIdentifier()).isPresent();
	}

	@Override
	protected ConnectorConfiguration getConnector(String repositoryIdentifier) throws StorageException {
		// Calling get() throws NoSuchElementException when no Gerrit connector matches;
		// isRelevantLogEntry tests the same lookup.
		return getGerritConnector(repositoryIdentifier).get();
	}

	/**
	 * Returns account credentials for the Gerrit review, looked up in the
	 * global external credentials index by the account configured in the
	 * {@link ConnectorConfiguration}. The returned {@link Optional} is always
	 * present.
	 */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(
			ConnectorConfiguration gerritConnector,
			IStorageSystemProvider rootStorageSystemProvider)
			throws StorageException {
		// The "Account" option holds the key under which the credentials are stored in the global
		// ExternalCredentialsIndex.
		String accountId = gerritConnector
				.getOptionValue("Account");
		ExternalCredentialsIndex externalCredentialsIndex = IndexUtils
				.getGlobalPartition(rootStorageSystemProvider)
				.openGlobalIndex(ExternalCredentialsIndex.class, null);
		// Optional.of makes the result always present; a null lookup result would throw a
		// NullPointerException here instead of giving an empty Optional.
		return Optional.of(externalCredentialsIndex.getExternalCredentials(accountId));
	}

	/**
	 * Returns the mode used to authenticate against the Gerrit REST API.
	 */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(
			ConnectorConfiguration gerritConnector) {
		return ERestClientAuthenticationMode.fromId(
				gerritConnector.getOptionValue("Authentication Mode"));
	}

	/**
	 * Returns the Gerrit review label configured in the connector, or
	 * "Code-Review" if none is set.
	 */
	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue(
				"Review Label");
		// Only a null option falls back to "Code-Review". An empty string is passed through
		// unchanged.
		return Optional.ofNullable(reviewLabel)
				.orElse("Code-Review");
	}

	/**
	 * Returns the Ant patterns that define for which files Gerrit reviews
	 * should be posted.
	 */
	private static IncludeExcludeAntPatternSupport getVoteIncludePatterns(
			ConnectorConfiguration gerritConnector) {
		String includeListString = gerritConnector
				.getOptionValue("Vote Include Patterns");
		IncludeExcludeAntPatternSupport includePatterns = new IncludeExcludeAntPatternSupport();

		// A null or empty option returns a pattern support with no include patterns added.
		if (StringUtils.isEmpty(includeListString)) {
			return includePatterns;
		}

		// Each entry of the parsed list becomes its own include pattern, so a list with two
		// entries adds two patterns.
		CollectionOptionDescriptorBase.parseStringToListOfStrings(includeListString)
				.forEach(includePatterns::addIncludePattern);

		return includePatterns;
	}

	/**
	 * Returns the Gerrit connector for the specified connector identifier.
	 */
	private Optional<ConnectorConfiguration> getGerritConnector(
			String repositoryIdentifier) throws StorageException {
		List<ConnectorConfiguration> gerritConnectors = getAllGerritConnectors(
				metaIndex);
		// Matching is exact and case-sensitive. If several connectors share the identifier,
		// findAny may return any one of them.
		return gerritConnectors.stream()
				.filter(connector -> connector.getIdentifier()
						.equals(repositoryIdentifier))
				.findAny();
	}

	/**
	 * Returns a list of all configured Gerrit connectors for the project.
	 */
	public static List<ConnectorConfiguration> getAllGerritConnectors(
			MetaIndex projectMetaIndex) throws StorageException {
		ProjectConfiguration config = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		// Only connectors whose name is the readable name of the GERRIT connector type are
		// returned.
		return config
				.getConnectorsByName(
						ERepositoryConnector.GERRIT.getReadableName());
	}

}
