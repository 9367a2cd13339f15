package com.melnevo.index.issues;

import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.List;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.step.AnalysisStepParameter;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for all bug tracker descriptors.
 *
 * Provides the basic fields and link timestamps to commit boxes if necessary.
 *
 * All descriptors should derive from this instead of {@link IssueTrackerConnectorDescriptorBase} to ensure they all
 * contain the same basic fields.
 */
public abstract class BugTrackerConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/** Pattern for identifiers in commit messages */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";

	/** Transformations of the identifier */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/** Example hint for issue-id-pattern option which uses a little bit fancy a regex which can be difficult to understand by users. */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE =
			"An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. ";

	/** Example hint for issue-id-in-branch-name option which uses a little bit fancy a regex which can be difficult to understand by users. */
	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE =
			"An example would be 'cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all " +
					"commits in the branch 'cr/TEST-12_some_feature'. ";

	/** Generic description for pattern-based options */
	private static final String REGEX_GUIDELINE_DESCRIPTION =
			"This is a regular expression that must contain one or more " +
					"capturing groups (enclosed in parentheses). Each capturing group matched in a commit message " +
					"will be considered an issue linked to that commit. ";

	/** Hint for describing non-capturing groups */
	private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. Leave this empty to " +
			"deactivate the mapping feature.";

	/**
	 * The shared regex guideline and hints are appended to the description, so changing them
	 * changes the text of every pattern option.
	 */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION =
			"The pattern used to recognize issue IDs " +
					"in a commit messages. " + REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE +
					REGEX_HINTS;
	/**
	 * This is built from the same blocks as the commit message description, but with the branch
	 * name example.
	 */
	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION = "The pattern used to recognize " +
			"issue IDs in a branch names. " + REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE +
			REGEX_HINTS;

	/** Name of the hide resolved findings in badges option. */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	/** Description of the identifier of the issue connector. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION = "A unique identifier used to reference the"
			+ " issue connector.";

	/** Name of the identifier of the issue connector. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";

	/** Default connector identifier. */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

	/**
	 * Identifier of the Bug Tracker Connector, unique in the config. This is to distinguish between multiple issue trackers if needed.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME,
	description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION)
	private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** Pattern for identifiers in commit messages */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = EConfigVisibility.ADVANCED,
	description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	protected String crIssueInCommitPattern = null;

	/** Transformations of the identifier */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = EConfigVisibility.EXPERT, description =
			"Regex transformations that are applied to the issue IDs in commit messages." +
					"Example: 'FOO-(\\d+) -> BAR-$1'")
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	/** Transformations of the identifier */
	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION =
			"Issue id transformation in branch names";

	/**
	 * These rules are forwarded only when the branch pattern is set (see configureProject).
	 */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility =
			EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs in branch names. " +
			"Example: 'cr/(\\w+) -> cr/TEST'")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();


	/** Pattern for identifiers in branch names */
	protected static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/** Pattern for identifiers in branch names */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = EConfigVisibility.ADVANCED,
	description = ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
	protected String crIssueInBranchPattern = null;

	/** Pattern for identifiers in code comments */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";
	/**
	 * This is shown for the comment pattern option, which configureProject forwards only when it
	 * is non-empty.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION = "The pattern used to recognize " +
			"issue IDs in source code comments. This will allow to jump from matching code comments to the respective issue via links " +
			"in Melnevo\'s code view." + REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/** Pattern for identifiers in code comments */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = EConfigVisibility.ADVANCED,
	description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
	protected String issueIdInCommentPattern = null;

	/** The projects (or products) in the issue tracker that issues are extracted from. */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description =
			"The projects (or products) in the issue tracker that issues are extracted from.\n" +
					"For Jira, it is possible to specify the project key or the project name.")
	protected List<String> projects = CollectionUtils.emptyList();

	/**
	 * If set the specified custom fields will be included in the generated issues. This is a pairlist with the name of
	 * the custom field as key and a boolean indicating whether the content should be interpreted as a username or not
	 * as value.
	 */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.ADVANCED, description =
			"Custom fields to be included. This is a pair list of option name and a boolean " +
					"indicating whether the content of the field should be interpreted as a username. " +
					"Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** If set, hides all resolved findings in the badges for a single issue (even when the findings were resolved in a different issue). */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME,
	visibility = EConfigVisibility.EXPERT, description = "If set, hides all resolved findings in the " +
			"badges for a single issue (even when the findings were resolved in a different issue)")
	private boolean hideResolvedFindingsInBadges = false;

	/**
	 * The timestamp at which we should start importing bug reports.
	 */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT,
			   description = "The change timestamp of the oldest item to retrieve.")
	protected String changedSince = "1970-01-01";

	/** Constructor */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker physicalConnectorType) {
		super(physicalConnectorType, EConnectorType.ISSUE_TRACKER);
	}

	/** Constructor */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker tracker, AccountCredentials creds) {
		super(tracker, EConnectorType.ISSUE_TRACKER);
		// The account identifier comes from the credentials and is set after the superclass
		// constructor has run.
		setAccountIdentifier(creds);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The superclass configures its part of the project first; the triggers below are added on
		// top of it.
		super.configureProject(proxy);

		// The triggers are registered under the connector identifier, which is unique per config,
		// not under an account name.
		String accountIdentifier = getConnectorIdentifier();

		// The builder is always created but is registered only if a commit or branch pattern is
		// set.
		TriggerBuilder issueMappingSynchronizerTrigger = createIssueMappingSynchronizer(accountIdentifier);

		if (crIssueInCommitPattern != null) {
			// A rename rule is forwarded only together with its pattern, so rules without a
			// pattern have no effect.
			issueMappingSynchronizerTrigger.addBlockParameter("issue-in-commit-pattern", crIssueInCommitPattern);
			issueMappingSynchronizerTrigger.addPairListStepParameter("issue-id-commit-rename-rule",
					issueIdCommitsTransformation);
		}

		if (crIssueInBranchPattern != null) {
			issueMappingSynchronizerTrigger.addBlockParameter("issue-in-branch-pattern", crIssueInBranchPattern);
			issueMappingSynchronizerTrigger.addPairListStepParameter("issue-id-branch-rename-rule",
					issueIdBranchesTransformation);
		}

		// Only null disables these triggers; an empty pattern string still registers both. The
		// finding mapping step reads commit-issue mapping deltas, so it is added only alongside
		// that synchronizer.
		if (crIssueInBranchPattern != null || crIssueInCommitPattern != null) {
			proxy.createTrigger(issueMappingSynchronizerTrigger, accountIdentifier);
			proxy.createTrigger(
					new TriggerBuilder(FindingIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL),
					accountIdentifier);

		}

		// Both null and an empty string leave the comment reference mapping off.
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			createIssueReferenceMappingSynchronizer(proxy, accountIdentifier);
		}
	}

	/** The trigger to synchronize commit and issue mappings. */
	public static TriggerBuilder createIssueMappingSynchronizer(String connectorId) {
		// OUTPUT_ISOLATED concurrency is used for the commit-issue mapping step.
		TriggerBuilder trigger = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		trigger.addBlockParameter("connector-id", connectorId);
		return trigger;
	}

	@Override
	public final String getConnectorIdentifier() {
		// This is final so that every bug tracker reports the configured identifier; it defaults
		// to "issues1".
		return connectorIdentifier;
	}

	@Override
	protected String getWorkItemIndexName() {
		// All bug tracker connectors store their issues in the shared "issues" index.
		return IssueIndex.INDEX_NAME;
	}

	/** Create a trigger for synchronizing the issue reference mappings. */
	private void createIssueReferenceMappingSynchronizer(ProjectCreationProxy proxy, String accountIdentifier)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(CodeToIssueReferenceMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// This reads the field again rather than using the parameter; when called from
		// configureProject both hold the same value.
		trigger.addBlockParameter("connector-id", getConnectorIdentifier());
		trigger.addBlockParameter("issue-id-in-comment-pattern", issueIdInCommentPattern);
		proxy.createTrigger(trigger, accountIdentifier);
	}

	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder builder) throws ProjectConfigurationException {
		super.configureAdditionalIssueTrackerParameters(builder);

		// The importer trigger is switched to OUTPUT_ISOLATED regardless of what the superclass
		// set.
		builder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY, ETriggerConcurrency.OUTPUT_ISOLATED.name());

		// Each pair becomes its own "custom-field" parameter with the boolean as text. For
		// example, 'reviewer -> true' gives the pair (reviewer, "true"). The configured order is
		// kept.
		for (int i = 0; i < customFields.size(); i++) {
			builder.addBlockParameter("custom-field",
					AnalysisStepParameter.buildParameterPair(customFields.getFirst(i),
							Boolean.toString(customFields.getSecond(i))));
		}

		builder.addBlockParameters("project", projects);

		// The default "1970-01-01" retrieves items changed at any time since the epoch. The value
		// is checked by validate().
		builder.addTimestampBlockParameter("initial-timestamp", changedSince);
	}

	/**
	 * Fetches the list of available custom fields from the connector. This method requires the connector address and
	 * credentials to be set and valid.
	 */
	public final List<ExternalToolIssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException {
		String address = getUrlFromCredentials();
		ExternalCredentials credentials = getExternalCredentials();
		// The connection is checked before the fetch, so an unreachable address fails with a
		// ConnectorValidationException instead of during the fetch.
		validateHttpConnection(address);
		return fetchCustomFields(address, credentials.username, credentials.password);
	}

	/**
	 * Fetches the list of available custom fields from the connector. This method assumes that the address and
	 * credentials have already been validated.
	 */
	protected List<ExternalToolIssueCustomField> fetchCustomFields(String address, String username, String password)
			throws ConnectorValidationException, BugTrackerException {
		// Trackers that support custom fields must override this; the default always fails.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The start timestamp and both pattern options are checked. Each pattern needs a capturing
		// group, because every captured group is taken as an issue ID.
		ConnectorUtils.validateTimestamp(changedSince);
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern,
				ISSUE_ID_COMMITS_PATTERN);
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern, ISSUE_ID_BRANCHES_PATTERN);
	}

	/** Returns the name of the connector identifier option. */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}
}
