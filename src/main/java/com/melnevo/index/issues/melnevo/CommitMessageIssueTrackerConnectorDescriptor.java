/*
 * Builds the connector that finds issue IDs in commit messages. It holds a regex pattern and
 * optional pairs that rewrite IDs, both set through configuration. Validation rejects an empty
 * pattern and then applies the shared pattern check. Project setup registers two parallel
 * triggers: a commit message issue synchronizer, and a repository commit-to-issue mapping
 * synchronizer that receives the pattern and rewrite pairs as block parameters. No configuration
 * data is written to project storage.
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
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for the commit-message-based issue tracker connector.
 */
public class CommitMessageIssueTrackerConnectorDescriptor extends ConnectorDescriptorBase {

	/** @see #validate() */
	@ConfigExposed(name = "Issue ID pattern", description = "The pattern used to recognize issue IDs in a commit "
			+ "message. This is a regular expression that must contain one or more capturing groups (enclosed in "
			+ "parentheses). Each capturing group matched in a commit message will be considered an issue linked to "
			+ "that commit. An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 "
			+ "fixed build'. Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping "
			+ "feature.")
	private String crIssuePattern = null;

	/** @see RepositoryCommitIssueMappingSynchronizer */
	@ConfigExposed(name = "Issue ID transformation", visibility = EConfigVisibility.EXPERT, description = (
			"Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) -> BAR-$1'"))
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/**
	 * Constructor for this connector descriptor.
	 */
	public CommitMessageIssueTrackerConnectorDescriptor() {
		super(EIssueTracker.COMMIT_MESSAGE, EConnectorType.ISSUE_TRACKER);
		autoExpose();
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// A missing or empty pattern fails here, so the shared check below only ever sees a
		// non-empty string.
		if (StringUtils.isEmpty(crIssuePattern)) {
			throw new ConnectorValidationException("Issue ID pattern must not be empty.");
		}
		// The shared check from the bug tracker descriptor base decides what counts as a valid
		// pattern; this class adds no rules of its own.
		BugTrackerConnectorDescriptorBase.validateIssueIdPattern(crIssuePattern);
	}

	/**
	 * Nothing is stored because every setting reaches the synchronizers as trigger parameters in
	 * configureProject.
	 */
	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		// Nothing to do
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This trigger gets no parameters from this descriptor.
		proxy.createTrigger(new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(createIssueMappingSynchronizer());
	}

	/** Creates and configures the issue mapping synchronizer. */
	private TriggerBuilder createIssueMappingSynchronizer() throws ProjectConfigurationException {
		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.PARALLEL);
		// The pattern is passed through exactly as the user entered it.
		issueMappingSynchronizer.addBlockParameter("issue-pattern.regex", crIssuePattern);
		// Each pair becomes a matched pattern and replacement entry. For example, the pair
		// 'FOO-(\\d+)' and 'BAR-$1' goes in with 'FOO-(\\d+)' as the pattern and 'BAR-$1' as the
		// replacement.
		issueMappingSynchronizer.addPairListBlockParameter("issue-id-rename.pattern", "issue-id-rename.replacement",
				issueIdTransformation);
		return issueMappingSynchronizer;
	}
}
