/*
 * Describes the commit-message issue source: its exposed options hold a connector identifier, a
 * required regex that finds issue IDs in commit messages, an optional regex whose first capturing
 * group gives a new issue's subject, and regex rename rules for extracted IDs. Validation checks
 * both regexes before project setup. Project setup registers two triggers: one runs
 * CommitMessageIssueSynchronizer with the identifier and subject pattern, the other runs the
 * shared issue mapping synchronizer with the ID pattern and rename rules. No configuration data is
 * stored or deleted.
 */
package com.melnevo.index.issues.melnevo;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The issue source which parses MelnevoIssue references from commit messages.
 */
public class CommitMessageIssueTrackerConnectorDescriptor extends ConnectorDescriptorBase {

	/**
	 * Serves both as the exposed option's display name and as the value of
	 * getConnectorIdentifierOptionName.
	 */
	private static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";
	/**
	 * Serves both as the exposed option's display name and as the label passed to the
	 * capturing-group validation.
	 */
	private static final String ISSUE_SUBJECT_PATTERN = "Issue subject pattern in commit messages";

	/**
	 * Used below
	 */
	private static final String ISSUE_SUBJECT_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION = "The pattern used to extract an issue subject out of the first commit message referencing a new issue ID. This is a regular expression that must contain one capturing group (enclosed in parentheses). "
			+ "The capturing group matched in the first commit referencing a new issue ID will be considered that issue's subject. For example, 'CR#\\d+ (.*)' would set the subject of "
			+ "issue '42' from the commit 'CR#42 Fix build' to 'Fix build'. Use '(?:...)' to write non-capturing groups.";

	/** Unique identifier of the issue connector. */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference the issue connector.")
	private String connectorIdentifier = "issues1";

	/** The pattern to extract issue IDs out of commit messages. */
	@ConfigExposed(name = "Issue ID pattern in commit messages", description = "The pattern used to recognize issue IDs in a commit messages. This is a regular expression that must contain one or more capturing groups "
			+ "(enclosed in parentheses). Each capturing group matched in a commit message will be considered an issue linked to that commit. An example would be 'CR#[ :]*(\\d+)' "
			+ "which would link the issue '42' to the commit 'CR#42 fixed build'. Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping feature.")
	private String issueIdPattern = null;

	/** The pattern to extract subjects for issues out of commit messages. */
	@ConfigExposed(name = CommitMessageIssueTrackerConnectorDescriptor.ISSUE_SUBJECT_PATTERN, description = ISSUE_SUBJECT_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	private String issueSubjectPattern = "";

	/**
	 * Transformations that can be applied on the extracted issue names of a commit.
	 */
	@ConfigExposed(name = "Issue ID transformation in commit messages", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) -> BAR-$1'")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/** Create new instance sets the type to this connector descriptor type. */
	public CommitMessageIssueTrackerConnectorDescriptor() {
		// Marks this descriptor as the commit-message flavour of an issue-tracker connector.
		super(EIssueTracker.COMMIT_MESSAGE, EConnectorType.ISSUE_TRACKER);
		// Field initializers run after the super constructor and before this call, so the defaults
		// such as "issues1" and the empty subject pattern are already set here.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// The ID pattern starts as null, so validation fails until a pattern is configured; the
		// subject pattern has no such requirement.
		if (StringUtils.isEmpty(issueIdPattern)) {
			throw new ConnectorValidationException("Issue ID pattern must not be empty.");
		}
		ConnectorUtils.validateRegexPattern(issueIdPattern, "Issue ID pattern in commit messages");
		// The synchronizer reads the subject from group(1), so a pattern that parses but has no
		// capturing group would be of no use.
		ConnectorUtils.validateCapturingGroupInRegexPattern(issueSubjectPattern, ISSUE_SUBJECT_PATTERN);
	}

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(ProjectStorageSystem projectStorageSystem) {
		// Nothing to store for this connector.
	}

	/** {@inheritDoc} */
	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
		// Nothing to delete for this connector.
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// CommitMessageIssueSynchronizer keeps only issue IDs whose connector ID equals this
		// identifier, so both triggers must be built from the same connectorIdentifier value.
		proxy.createTrigger(
				new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.PARALLEL)
						.addBlockParameter(CommitMessageIssueSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
						.addBlockParameter(CommitMessageIssueSynchronizer.SUBJECT_PATTERN_PARAMETER,
								issueSubjectPattern));

		// Registered under the connector identifier, unlike the first trigger, which is created
		// without one.
		proxy.createTrigger(createIssueMappingSynchronizer(), connectorIdentifier);
	}

	/**
	 * Creates the {@link TriggerBuilder} for the issue mapping synchronizer of this connector.
	 */
	private TriggerBuilder createIssueMappingSynchronizer() {
		// The shared base builder supplies the common mapping synchronizer setup keyed by this
		// connector's identifier.
		TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase
				.createIssueMappingSynchronizer(connectorIdentifier);
		// The mapping step applies this regex to commit messages; for example 'CR#[ :]*(\\d+)'
		// links issue '42' to 'CR#42 fixed build'.
		issueMappingSynchronizer.addBlockParameter("issue-in-commit-pattern", issueIdPattern);
		// Each pair is a regex and its replacement, such as 'FOO-(\\d+)' with 'BAR-$1', which
		// turns the ID 'FOO-7' into 'BAR-7'; an empty list leaves IDs as extracted.
		issueMappingSynchronizer.addPairListStepParameter("issue-id-commit-rename-rule", issueIdTransformation);
		return issueMappingSynchronizer;
	}
}
