package com.melnevo.index.repository.git.gerrit;

import com.google.common.net.UrlEscapers;
import com.melnevo.index.repository.git.LsRemoteGitProxy;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.gerrit.data.ProjectInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.logging.NoOpLogger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;

/** Connects to a gerrit repository and uploads review findings. */
public class GerritRepositoryConnectorDescriptor extends
		VoteSupportingGitRepositoryConnectorDescriptorBase {

	/** The option name for the vote include patterns. */
	static final String VOTE_INCLUDE_PATTERNS_OPTIONS_NAME = "Vote Include Patterns";

	/** The parameter name for the vote include patterns. */
	static final String VOTE_INCLUDE_PATTERNS_PARAMETER_NAME = "vote-includes";

	/**
	 * Option label for numberOfRefSplits; validate() reuses it in its error messages, so a rename
	 * changes what users see there.
	 */
	private static final String NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME = "Number of Ref Batches For Updates";
	/** The parameter name setting the number of splits to use for refs updates */
	public static final String NUMBER_OF_REF_BATCHES_PARAMETER_NAME = "ref-batches";
	/**
	 * With the default of 1, all change refs are fetched in a single batch.
	 */
	private static final int NUMBER_OF_REF_BATCHES_DEFAULT = 1;

	/** Parameter name for the authentication mode of the REST client. */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_PARAMETER = "rest-client-authentication";

	/** The attribute name for {@link #REST_CLIENT_AUTHENTICATION_MODE_PARAMETER} */
	public static final String REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE = "mode";

	/** The networking timeout for REST requests in Gerrit. */
	@ConfigExposed(name = "Read Timeout", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The timeout (in seconds) used for reading data from Gerrit.")
	private int readTimeoutSeconds = 360;

	/**
	 * The number of batches to use for change refs updates. 1 means there is only one batch.
	 */
	@ConfigExposed(name = NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Defines the number of separate parts the refs are fetched from Gerrit. Can be between 1-100, but 100 must be cleanly dividable by the given number. DO NOT CHANGE THIS, unless you know exactly what you are doing.")
	private int numberOfRefSplits = NUMBER_OF_REF_BATCHES_DEFAULT;

	/** The authentication mode used for REST operations. */
	@ConfigExposed(name = "Authentication Mode", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The mode to use for authentication (choose basic fallback mode if regular basic mode does not work)")
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Parameter name for the review label used to vote in Gerrit. */
	public static final String REVIEW_LABEL_PARAMETER = "review";

	/** The attribute name for {@link #REVIEW_LABEL_PARAMETER} */
	public static final String REVIEW_LABEL_ATTRIBUTE = "label";

	/**
	 * Parameter name for configuring whether or not line-based comments should
	 * be added to Gerrit after voting
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_PARAMETER = "detailed-line-comments";

	/**
	 * Attribute under which the detailed-line-comments flag is written; buildTrigger always sets
	 * it as "true" or "false".
	 */
	public static final String DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/**
	 * Parameter name for configuring whether or not yellow findings should be
	 * ignored in votes
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER = "ignore-yellow-findings-for-votes";

	/**
	 * Attribute under which buildTrigger writes the ignore-yellow-for-votes flag as "true" or
	 * "false".
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE = "enabled";

	/**
	 * Parameter name for configuring whether or not yellow findings should be
	 * commented
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER = "ignore-yellow-findings-for-comments";

	/**
	 * Attribute under which buildTrigger writes the ignore-yellow-for-comments flag as "true" or
	 * "false".
	 */
	public static final String IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE = "enabled";

	/** The project name in gerrit */
	public static final String GERRIT_PROJECT_NAME = "Project Name";

	/** The parameter name for {@link #GERRIT_PROJECT_NAME} */
	private static final String GERRIT_PROJECT_PARAMETER = "gerrit.project";

	/** The default review label used to vote in Gerrit. */
	public static final String REVIEW_LABEL_DEFAULT = "Code-Review";

	/** The option name for the review label */
	public static final String REVIEW_LABEL_OPTION_NAME = "Review Label";

	/** The review label used to upload feedback to Gerrit. */
	@ConfigExposed(name = REVIEW_LABEL_OPTION_NAME, visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The review label used to upload feedback to Gerrit.")
	private String reviewLabel = REVIEW_LABEL_DEFAULT;

	/** Cookies to send to Gerrit. */
	@ConfigExposed(name = "Cookies", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Pattern: (<domain>:)?<name>=<value>", multilineText = true)
	private final List<String> cookies = new ArrayList<>();

	/**
	 * Only patchsets changing files that match one of these patterns are voted
	 * on.
	 */
	@ConfigExposed(name = "Vote Include Patterns", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "Only patchsets that added/changed/deleted files that match one of these include patterns will be voted on.", multilineText = true)
	private final List<String> voteIncludePatterns = new ArrayList<>();

	/**
	 * Option name for the option defining the minimum creation date allowed in
	 * the first analysis run of the repository.
	 */
	public static final String MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME = "Minimum Change Creation Date";
	
	/** @see #MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME */
	@ConfigExposed(name = MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If this is set, the first analysis run will only consider open changes created after the given date. "
			+ "Changes that have been closed before the time of the first analysis run will be discarded completely.")
	private String minimumCreationDate;

	/** The project name in gerrit. */
	@ConfigExposed(name = GERRIT_PROJECT_NAME, visibility = EConfigVisibility.DEFAULT, description = "The Gerrit project that should be analysed")
	private String project;

	/** Constructor. */
	public GerritRepositoryConnectorDescriptor() {
		// The connector type is fixed before autoExpose() runs, so the base class sees GERRIT when
		// fields are exposed.
		super(ERepositoryConnector.GERRIT);
		// Publishes the @ConfigExposed fields of this class as configuration options; a new field
		// needs that annotation to show up.
		autoExpose();
	}

	@Override
	protected String getChangeRetrieverBlockName() {
		// The change retriever block is looked up by the fully qualified class name, so renaming
		// or moving GerritChangeRetriever changes this value.
		return GerritChangeRetriever.class.getName();
	}

	@Override
	protected String getContentUpdaterBlockName() {
		// Same lookup by class name as for the change retriever, here for GerritContentUpdater.
		return GerritContentUpdater.class.getName();
	}

	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// The project is passed as stored after init(), so a name starting with "a/" already
		// carries the extra "a/" prefix here.
		trigger.addBlockParameter(GERRIT_PROJECT_PARAMETER, project);
		// Each cookie line becomes its own "cookie-string" value; with an empty list no cookie
		// parameter is written.
		trigger.addBlockParameters("cookie.cookie-string", cookies);
		trigger.addBlockParameter("read", "timeout",
				String.valueOf(readTimeoutSeconds));
		// The batch count goes out as a decimal string; validate() limits it to a divisor of 100
		// between 1 and 100.
		trigger.addBlockParameter(NUMBER_OF_REF_BATCHES_PARAMETER_NAME, "value", Integer.toString(numberOfRefSplits));
		// The minimum creation date parameter is written only when the option is set, so an unset
		// option leaves the trigger without it.
		if (minimumCreationDate != null) {
			trigger.addBlockParameter("minimum-creation-date-and-revision",
					"value", minimumCreationDate);
		}

		// The Gerrit-specific parameters are added before the shared ones from the base class.
		super.setCommonParameters(trigger);
	}

	@Override
	public void init(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		// The base initialization runs first; the project name is then adjusted.
		super.init(context);

		// Example: "a/foo" becomes "a/a/foo", while "a/a/foo" and "foo" stay as they are. The
		// check ignores case. A null project fails both checks and stays null.
		if (StringUtils.startsWithIgnoreCase(project, "a/")
				// Gerrit hides projects starting with a/.
				// We assume that <url>/a/a/<projectname> will redirect to
				// /a/<projectname>
				&& !StringUtils.startsWithIgnoreCase(project, "a/a/")) {
			project = "a/" + project;
		}
	}

	@Override
	protected void validateRemoteRepository(String baseUrl, LsRemoteGitProxy proxy)
			throws GitAPIException, InvalidRemoteException, TransportException, IOException, MalformedURLException,
			RepositoryException, URISyntaxException, ConnectorValidationException {

		// The project is checked first, so an empty or missing name gets a clear message before
		// any network call.
		if (org.solmerio.lib.commons.string.StringUtils.isEmpty(project)) {
			throw new ConnectorValidationException("No Gerrit project was specified");
		}
		// This asks the REST API for all projects, so a name that does not exist is reported
		// before the git URL is tried.
		if (!existsProject(baseUrl)) {
			throw new ConnectorValidationException(
					"The specified project '" + project + "' is not a valid Gerrit project");
		}

		String projectUrl = org.solmerio.lib.commons.string.StringUtils.ensureEndsWith(baseUrl, "/") + project;
		super.validateRemoteRepository(projectUrl, proxy);
	}

	/**
	 * Checks whether the given project exists in the review API.
	 *
	 * @param url
	 * the URL of the review API.
	 * @return {@code true} if the project exists, {@code false} otherwise.
	 */
	protected boolean existsProject(String url) throws URISyntaxException, ConnectorValidationException {
		// Cookies are not sent on this check, and a NoOpLogger drops any log output.
		GerritRestClient gerritRestClient = new GerritRestClient(url, username, password, Collections.emptyList(),
				readTimeoutSeconds, authenticationMode, new NoOpLogger());

		for (ProjectInfo projectInfo : gerritRestClient.getProjects()) {
			// The stored name is compared after one leading "a/" is stripped and it is
			// path-escaped. Example: "a/a/x/y" becomes "a/x/y" and then "a%2Fx%2Fy". A ProjectInfo
			// with a null id would throw here.
			if (projectInfo.id.equals(UrlEscapers.urlPathSegmentEscaper()
					.escape(org.solmerio.lib.commons.string.StringUtils.stripPrefix(project, "a/")))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The base triggers are created first; the Gerrit upload triggers are added only when
		// voting is enabled.
		super.configureProject(proxy);

		if (votingEnabled) {
			// One upload trigger is registered for each voting-relevant analysis state.
			for (EAnalysisState state : VOTING_RELEVANT_STATES) {
				proxy.addPostRevisionAnalysisTrigger(state, GerritAnalysisResultUploadTrigger.class);
			}

			// The generic "commit-tree" index of this trigger is renamed to the commit tree index
			// of this repository.
			TriggerBuilder emptyCommitResultUploadTrigger = buildTrigger(GerritEmptyCommitResultUploadTrigger.class);
			emptyCommitResultUploadTrigger.renameIndex("commit-tree",
					CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
			proxy.createTrigger(emptyCommitResultUploadTrigger, repositoryIdentifier);

			// Make sure there is only one blacklisting trigger per gerrit instance
			TriggerBuilder triggerBuilder = buildTrigger(GerritFindingBlacklistTrigger.class);
			// The simple block name is the key, so a second connector for the same instance does
			// not add a duplicate trigger.
			if (!proxy.isTriggerAlreadyCreated(triggerBuilder.getSimpleBlockName())) {
				proxy.createTrigger(triggerBuilder);
			}
		}
	}

	/** Builds a trigger class for a given gerrit trigger class. */
	private TriggerBuilder buildTrigger(Class<? extends GerritTriggerBase> triggerClass) {
		// Every Gerrit trigger built here gets the same voting, comment, label, auth and
		// include-pattern parameters.
		TriggerBuilder trigger = new TriggerBuilder(triggerClass, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_VOTES_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForVotesEnabled));
		trigger.addBlockParameter(IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_PARAMETER,
				IGNORE_YELLOW_FINDINGS_FOR_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(ignoreYellowFindingsForCommentsEnabled));
		trigger.addBlockParameter(DETAILED_LINE_COMMENTS_ENABLED_PARAMETER,
				DETAILED_LINE_COMMENTS_ENABLED_ATTRIBUTE,
				Boolean.toString(detailedLineCommentsEnabled));
		trigger.addBlockParameter(REVIEW_LABEL_PARAMETER, REVIEW_LABEL_ATTRIBUTE, reviewLabel);
		trigger.addBlockParameter(REST_CLIENT_AUTHENTICATION_MODE_PARAMETER, REST_CLIENT_AUTHENTICATION_MODE_ATTRIBUTE,
				authenticationMode.toString());
		// The credentials are passed by account identifier.
		trigger.addBlockParameter("auth.account-credentials",
				accountIdentifier.getAccountIdentifier());
		// With no patterns, the "vote-includes" parameter gets no "pattern" values.
		trigger.addBlockParameters(VOTE_INCLUDE_PATTERNS_PARAMETER_NAME, "pattern", voteIncludePatterns);
		return trigger;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// The range is checked first, so 0 is rejected here and never reaches the modulo below.
		if (numberOfRefSplits > 100 || numberOfRefSplits < 1) {
			throw new ConnectorValidationException(
					NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME + " must be in the range 1 - 100.");
		}

		// Only divisors of 100 pass: 1, 2, 4, 5, 10, 20, 25, 50 and 100. For example, 3 is
		// rejected.
		if (100 % numberOfRefSplits != 0) {
			throw new ConnectorValidationException(NUMBER_OF_REF_BATCHES_FOR_UPDATES_OPTION_NAME
					+ " invalid. 100 must be divisible without remainder by the configured number!");
		}

		// The minimum creation date is checked under the same parameter name that
		// setCommonParameters uses.
		validateRevisionOrDate(minimumCreationDate, "minimum-creation-date-and-revision");
	}
}
