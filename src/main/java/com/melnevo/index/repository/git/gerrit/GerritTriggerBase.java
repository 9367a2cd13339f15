package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;
import org.solmerio.engine.index.run.progress.AnalysisProgressIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Contains fields shared among multiple Gerrit triggers and handles setting them up */
public abstract class GerritTriggerBase extends SolmeRioProcessorBase {

	/**
	 * Index OF {@link org.solmerio.engine.index.run.progress.AnalysisProgressIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "analysis-progress", attribute = "r-index", description = "The analysis progress index.")
	public AnalysisProgressIndex analysisProgressIndex;

	/**
	 * Index of {@link org.solmerio.engine.index.core.CommitDescriptorIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "The commit descriptor index.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** The name of the project */
	@ASolmeRioFieldParameter(parameter = "projectname", attribute = "autowired", description = "The name of the project")
	public String projectName;

	/**
	 * Index of {@link FindingChurnListIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-churn-list", attribute = "r-index", description = "The finding churn list index.")
	public FindingChurnListIndex findingChurnListIndex;

	/**
	 * Index of {@link FindingBlacklistIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "r-index", description = "The finding blacklist index.")
	public FindingBlacklistIndex findingBlacklistIndex;

	/**
	 * Raw storage for report findings by id tracked index
	 */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "raw-store", description = "Tracked findings by ID")
	public IStore trackedFindingsByIdRawStore;

	/**
	 * Index of {@link ExternalCredentialsIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "external-credentials", attribute = "r-global", description = "The external credentials index.")
	public ExternalCredentialsIndex externalCredentialsIndex;

	/**
	 * Index of {@link RepositoryLogIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "r-index", description = "The repository log index.")
	public RepositoryLogIndex repositoryLogIndex;

	/**
	 * Index of {@link RepositoryLogFileIndex}.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-log-file", attribute = "r-index", description = "The repository log file index.")
	public RepositoryLogFileIndex repositoryLogFileIndex;

	/**
	 * Raw storage for the element history index
	 */
	@ASolmeRioFieldParameter(parameter = "elementhistory", attribute = "raw-store", description = "The raw ElementHistoryIndex store")
	public IStore rawElementHistoryStore;

	/** Whether yellow findings should be ignored when voting */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-votes", attribute = "enabled", description = "Whether yellow findings should be ignored when voting")
	public boolean isIgnoreYellowFindingsForVotesEnabled;

	/** Whether yellow findings should be ignored when commenting */
	@ASolmeRioFieldParameter(parameter = "ignore-yellow-findings-for-comments", attribute = "enabled", description = "Whether yellow findings should be ignored when commenting")
	public boolean isIgnoreYellowFindingsForCommentsEnabled;

	/** Whether detailed line comments are enabled */
	@ASolmeRioFieldParameter(parameter = "detailed-line-comments", attribute = "enabled", description = "Whether detailed line comments are enabled")
	public boolean isDetailedLineCommentsEnabled;

	/** The review label */
	@ASolmeRioFieldParameter(parameter = "review", attribute = "label", description = "The review label")
	public String reviewLabel;

	/** The name of the REST client authentication mode */
	@ASolmeRioFieldParameter(parameter = "rest-client-authentication", attribute = "mode", description = "The name of the REST client authentication mode")
	public String restClientAuthenticationModeName;

	/** Account authentification */
	@ASolmeRioFieldParameter(parameter = "auth", attribute = "account-credentials", description = "Account authentification")
	public String accountIdentifier;

	/** Include Exclude Support for specifying patterns to include or exclude files when voting */
	protected final IncludeExcludeAntPatternSupport voteIncludeSupport = new IncludeExcludeAntPatternSupport();

	/**
	 * Each occurrence of the vote-includes parameter adds one include pattern; with none given,
	 * the include support starts with no include patterns.
	 */
	@ASolmeRioParameter(name = "vote-includes", minOccurrences = 0, description = "Add a pattern that should be used to determine whether the Trigger should vote on a given patchset. If everything should be included, use '**' or don't pass anything.")
	public void addCodeIncludePattern(
			@ASolmeRioAttribute(name = "pattern", description = "A pattern as defined by http://ant.apache.org/manual/dirtasks.html#patterns") String pattern) {
		// Patterns accumulate in the shared include support, so calling this repeatedly widens the
		// set of included files rather than replacing it.
		voteIncludeSupport.addIncludePattern(pattern);
	}

	/** Returns the respective external credentials from the configured account */
	protected ExternalCredentials getAccountCredentials() throws SolmeRioException {
		// Credentials are resolved by the configured account identifier against the global
		// credentials index each time this is called.
		try {
			return AccountBasedRepositoryConnectorBase.getExternalCredentials(accountIdentifier,
					externalCredentialsIndex);
		} catch (RepositoryException e) {
			// The repository exception is wrapped so callers only deal with SolmeRioException; the
			// original message and cause are kept.
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/** Returns a reader for the tracked findings by id index */
	protected TrackedFindingsByIdIndex getTrackedFindingsByIdIndex(String branchName) throws StorageException {
		// Reads the head state of the given branch, so each call yields a view for one branch
		// only.
		HistoryAccessOption historyAccess = HistoryAccessOption.readHead(branchName);
		// The raw store is wrapped with the history access and the index schema; callers get a
		// fresh index object per call.
		return new TrackedFindingsByIdIndex(
				historyAccess.createStore(trackedFindingsByIdRawStore, new SchemaEntry(TrackedFindingsByIdIndex.class)));
	}

}
