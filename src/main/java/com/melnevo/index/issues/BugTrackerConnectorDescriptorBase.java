/*
 * Holds the settings shared by issue tracker connectors and turns them into triggers when a
 * project is configured. One issue synchronizer trigger is always created, carrying credentials,
 * custom fields, projects, an optional start timestamp and scheduling values. A second trigger,
 * which maps commits to issues, is added only when an issue ID pattern is set. Subclasses supply
 * the synchronizer class and may add parameters or support fetching custom fields. validate checks
 * the start timestamp and the pattern syntax, the same values configureProject later relies on.
 */
package com.melnevo.index.issues;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.CredentialsBasedConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for any bug tracker connector. */
public abstract class BugTrackerConnectorDescriptorBase extends CredentialsBasedConnectorDescriptorBase {

	/** Pattern used to find issue IDs in commit messages */
	public static final String ISSUE_ID_PATTERN = "Issue ID pattern";

	/** Pattern used to transform the issue IDs that were found using {@link #ISSUE_ID_PATTERN} */
	public static final String ISSUE_ID_TRANSFORMATION = "Issue ID transformation";

	/** The polling interval */
	@ConfigExposed(name = "Polling interval (seconds)", visibility = EConfigVisibility.ADVANCED, description = "The interval used for polling the server (default: 600).", changeRequiresReAnalysis = false)
	private int pollingIntervalSeconds = 600;

	/** Pattern used to find issue IDs in commit messages */
	@ConfigExposed(name = ISSUE_ID_PATTERN, visibility = EConfigVisibility.ADVANCED, description = "The pattern used to recognize issue IDs in a commit message. "
			+ "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). "
			+ "Each capturing group matched in a commit message will be considered an issue linked to that commit. "
			+ "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. "
			+ "Use '(?:...)' to write non-capturing groups. "
			+ "Leave this empty to deactivate the mapping feature.")
	protected String crIssuePattern = null;

	/** Regex transformations that are applied to the matched issue IDs. */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the issue IDs. Example: 'FOO-(\\d+) -> BAR-\u00241'")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/** The projects to synchronize. */
	@ConfigExposed(name = "Projects", visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker that issues are extracted from.")
	private List<String> projects = CollectionUtils.emptyList();

	/** Custom fields to synchronize */
	@ConfigExposed(name = "Custom Fields", visibility = EConfigVisibility.EXPERT, description = "Custom fields to be included. "
			+ "This is a pair list of option name and a boolean indicating whether the content of the "
			+ "field should be interpreted as a username. Example: 'release-relevant -> false, reviewer -> true'")
	private PairList<String, Boolean> customFields = new PairList<>();

	/** Start time for synchronization. */
	@ConfigExposed(name = "Start Timestamp", visibility = EConfigVisibility.EXPERT, description = "The change timestamp of the oldest item to retrieve.")
	private String changedSince = "1970-01-01";

	/** Constructor. */
	public BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType, AccountCredentials accountIdentifier) {
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER, accountIdentifier);
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The issue synchronizer is created first and unconditionally, whatever the pattern
		// setting.
		proxy.createTrigger(createIssueSynchronizer());

		// A null or empty pattern skips the commit-to-issue mapping trigger.
		if (!StringUtils.isEmpty(crIssuePattern)) {
			// The mapping trigger may run in parallel, while the issue synchronizer is
			// output-isolated.
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(
					RepositoryCommitIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL);
			issueMappingSynchronizer.addBlockParameter("issue-pattern.regex", crIssuePattern);
			// Each transformation pair becomes one pattern parameter and one replacement
			// parameter, kept in list order.
			issueMappingSynchronizer.addPairListBlockParameter("issue-id-rename.pattern", "issue-id-rename.replacement",
					issueIdTransformation);
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	/**
	 * @return a {@link TriggerBuilder} for the issue synchronizer of this bug tracker.
	 */
	private TriggerBuilder createIssueSynchronizer() throws ProjectConfigurationException {
		// Builds the synchronizer trigger with all base parameters, then passes it to the subclass
		// hook before returning it.
		TriggerBuilder issueSynchronizer = new TriggerBuilder(getIssueSynchronizerClass(),
				ETriggerConcurrency.OUTPUT_ISOLATED);
		issueSynchronizer.addBlockParameter("auth.account-credentials", accountIdentifier.getAccountIdentifier());

		// Each custom field pair yields a name parameter and an is-user parameter. For example,
		// 'reviewer -> true' gives the name "reviewer" and is-user "true".
		for (int i = 0; i < customFields.size(); i++) {
			issueSynchronizer.addBlockParameter("custom-field.name", customFields.getFirst(i));
			issueSynchronizer.addBlockParameter("custom-field.is-user", customFields.getSecond(i).toString());
		}

		for (String project : projects) {
			issueSynchronizer.addBlockParameter("project.name", project);
		}

		// Only a positive timestamp is passed on. An input such as "0" parses to 0, so no initial
		// timestamp parameter is added.
		long startTimestamp = extractStartTimestamp(changedSince);
		if (startTimestamp > 0) {
			issueSynchronizer.addBlockParameter("initial", "timestamp", String.valueOf(startTimestamp));
		}

		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				String.valueOf(pollingIntervalSeconds));
		// Issue synchronization is marked to be ignored during rollback.
		issueSynchronizer.setSchedulingParameter(ESchedulingParameter.IGNORE_FOR_ROLLBACK, Boolean.toString(true));
		// The hook runs after every base parameter has been set on the builder.
		configureAdditionalParameters(issueSynchronizer);

		return issueSynchronizer;
	}

	/** Return the issue synchronizer class fitting this bug tracker. */
	protected abstract Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass();

	/**
	 * Allows subclasses to configure additional parameters for issue synchronization.
	 *
	 * @param triggerBuilder
	 *            builder for the issue synchronizer.
	 */
	protected void configureAdditionalParameters(TriggerBuilder triggerBuilder) throws ProjectConfigurationException {
		// This method is allowed to be overridden.
	}

	/** @return the projects to synchronize */
	public List<String> getProjects() {
		return projects;
	}

	/**
	 * Retrieves the custom fields of the connected bug tracker using the configured credentials.
	 */
	public final List<IssueCustomField> fetchCustomFields()
			throws ConnectorValidationException, BugTrackerException, URISyntaxException, IOException {
		// Takes the URL from the configured external credentials and, when the subclass asks for
		// it, strips one trailing '/'. The empty check comes after stripping, so it sees the final
		// URL. Reachability is tested before the tracker-specific fetch is called.
		ExternalCredentials externalCredentials = getExternalCredentials();
		String url = externalCredentials.uri;
		if (shouldStripTrailingSlashFromUrl()) {
			url = StringUtils.stripSuffix(url, "/");
		}

		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid url!");
		}
		testUrlReachable(url);

		return fetchCustomFields(url, externalCredentials.username, externalCredentials.password);
	}

	/**
	 * Retrieves the custom fields of the bug tracker at the given url. Not supported unless overridden.
	 */
	protected List<IssueCustomField> fetchCustomFields(String url, String username, String password)
			throws URISyntaxException, ConnectorValidationException, BugTrackerException, IOException {
		// Default for trackers without custom-field support: always fails with a validation
		// message.
		throw new ConnectorValidationException(
				"Custom field synchronization not yet implemented for this issue tracker");
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base validation runs first. The timestamp result is discarded here; the call only checks
		// that parsing does not throw.
		super.validate();
		extractStartTimestamp(changedSince);
		validateIssueIdPattern(crIssuePattern);
	}

	/** Tries to parse the given pattern, validates that it contains at least one group */
	public static void validateIssueIdPattern(String crIssuePattern) throws ConnectorValidationException {
		// A null or empty pattern is accepted and turns the mapping off. groupCount counts only
		// capturing groups, so 'CR#[ :]*(\d+)' has 1 and passes, while 'CR#(?:\d+)' has 0 and is
		// rejected.
		if (crIssuePattern != null && !crIssuePattern.isEmpty()) {
			try {
				Pattern pattern = Pattern.compile(crIssuePattern);
				if (pattern.matcher("").groupCount() == 0) {
					throw new ConnectorValidationException(
							"Issue ID pattern must contain at least one capturing group");
				}
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException("Syntax error in Issue ID pattern: " + e.getMessage(), e);
			}
		}
	}

	/** Parses the time stamp */
	private static long extractStartTimestamp(String changedSince) throws ConnectorValidationException {
		// The value is tried as a date first, then as a plain long. A string such as
		// "1500000000000" that is not a date is parsed as a number, while text like "yesterday"
		// fails both and raises a validation error.
		Optional<Long> changedSinceTimestamp = ConnectorUtils.getTimestampForDate(changedSince);
		if (changedSinceTimestamp.isPresent()) {
			return changedSinceTimestamp.get();
		}
		try {
			return Long.parseLong(changedSince);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("Start Timestamp is not a valid date or timestamp");
		}
	}

}
