package com.melnevo.index.repository.git.common;

import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.run.progress.EAnalysisState;

/**
 * Git repository base descriptor for Bitbucket and Gerrit repositories which
 * provides vote-specific configuration options.
 */
public abstract class VoteSupportingGitRepositoryConnectorDescriptorBase
		extends GitRepositoryConnectorDescriptor {

	// Option information
	/** Name of the voting option */
	public static final String ENABLE_VOTING_OPTION_NAME = "Enable Voting";

	/** Default value of the "voting" option. */
	public static final boolean ENABLE_VOTING_DEFAULT = true;

	/** Name of the detailed line comments option */
	public static final String ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME = "Enable Detailed Line Comments";

	/**
	 * Default value of the "enable detailed line comments" option.
	 */
	public static final boolean ENABLE_DETAILED_LINE_COMMENTS_DEFAULT = true;

	/** Name of the "ignore yellow findings for votes" option */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME = "Ignore Yellow Findings For Votes";

	/** Name of the "ignore yellow findings for comments" option */
	public static final String ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME = "Ignore Yellow Findings For Comments";

	/**
	 * Default value of the "ignore yellow findings for votes" option.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT = false;

	/**
	 * Default value of the "ignore yellow findings for comments" option.
	 */
	public static final boolean ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT = false;

	/**
	 * Analysis states that are relevant for voting: the live and the rollback
	 * analysis.
	 */
	public static final EnumSet<EAnalysisState> VOTING_RELEVANT_STATES = EnumSet
			.of(EAnalysisState.LIVE_ANALYSIS, EAnalysisState.ROLLBACK_ANALYSIS);

	/**
	 * Changing any of these options takes effect without re-analysis.
	 */
	@ConfigExposed(name = ENABLE_VOTING_OPTION_NAME, visibility = EConfigVisibility.DEFAULT, changeRequiresReAnalysis = false, description = "Enables Melnevo voting.")
	protected boolean votingEnabled = ENABLE_VOTING_DEFAULT;

	@ConfigExposed(name = ENABLE_DETAILED_LINE_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, a Melnevo vote will carry a detailed comment for each generated finding that is annotated to the relevant line in the reviewed file.")
	protected boolean detailedLineCommentsEnabled = ENABLE_DETAILED_LINE_COMMENTS_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when voting.")
	protected boolean ignoreYellowFindingsForVotesEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_VOTES_DEFAULT;

	@ConfigExposed(name = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "When enabled, Melnevo will only consider red findings when commenting.")
	protected boolean ignoreYellowFindingsForCommentsEnabled = ENABLE_IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_DEFAULT;

	protected VoteSupportingGitRepositoryConnectorDescriptorBase(
			ERepositoryConnector type) {
		super(type);
	}

	/**
	 * Enables "branching" as default value. If voting is enabled, at least one
	 * branch has to be enabled for analysis.
	 */
	@Override
	protected boolean branchingEnabledDefaultValue() {
		// Voting is enabled by default, and validate rejects voting without branching, so the
		// default for branching must be true for a default configuration to pass.
		return true;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Parent checks run first, so their errors take precedence over the voting check.
		super.validate();
		// Only the combination of voting on and branching off is rejected; disabling voting allows
		// any branching setting.
		if (votingEnabled && !branchingEnabled) {
			throw new ConnectorValidationException(
					"Voting will only work if your branches are analyzed as well, so you should enable branch analysis!");
		}
	}
}
