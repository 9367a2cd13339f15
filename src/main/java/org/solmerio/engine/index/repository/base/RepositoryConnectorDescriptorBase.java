package org.solmerio.engine.index.repository.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.commons.StringTransformation;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EReportFormat;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for repository connector descriptors.
 */
public abstract class RepositoryConnectorDescriptorBase extends ConnectorDescriptorBase {

	public static final String START_REVISION_PARAMETER_NAME = "Start revision";
	public static final String ANALYSIS_REPORT_MAPPING_NAME = "Analysis report mapping";
	public static final String REPOSITORY_IDENTIFIER_PARAMETER_NAME = "Repository identifier";
	public static final String DEFAULT_BRANCH_NAME_PARAMETER_NAME = "Default branch name";

	public static final String INCLUDED_FILE_NAMES_PARAMETER_NAME = "Included file names";
	public static final String EXCLUDED_FILE_NAMES_PARAMETER_NAME = "Excluded file names";
	private static final String CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE = "The default branch name must not be empty.";

	/** Pattern used to find issue ids in commit messages */
	private static final String ISSUE_CSV_COMMIT_MESSAGE_MAPPING = "(\\d+)";
	private static final String INCLUDED_BRANCHES_PARAMETER_NAME = "Included branches";
	private static final String EXCLUDED_BRANCHES_PARAMETER_NAME = "Excluded branches";
	public static final String ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME = "Enable branch analysis";

	/** Pattern for valid repository identifiers */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

	/** Hint on escaping, used in the descriptions of regex parameters. */
	private static final String ESCAPE_IN_JAVA_REGEX_HINT = "\n" +
			"Make sure to escape reserved characters like '(', ')' or '.' as well as commas properly with the escape " +
			"character '\\'. ";

	/** A unique identifier for this repository */
	@ConfigExposed(name = REPOSITORY_IDENTIFIER_PARAMETER_NAME, description =
			"A unique identifier used to reference the repository. This is also shown in the UI and should have a " +
					"meaningful value."
	)
	protected String repositoryIdentifier = "repository1";

	/** Default branch name */
	@ConfigExposed(name = DEFAULT_BRANCH_NAME_PARAMETER_NAME, description =
			"The name of the default branch. This branch is used as the default in the Web UI " +
					"and as the target for external uploads, if no other branch is chosen/specified. This setting " +
					"needs to be identical over all repository connectors configured for this project. Must not be " +
					"empty, but can be set to any value if branching is disabled.", visibility = EConfigVisibility.ADVANCED)
	protected String defaultBranchName;

	/** Prepend repository identifier */
	@ConfigExposed(name = "Prepend repository identifier", description =
			"Whether to include the repository identifier as a prefix for the created file "
					+ "paths.", visibility = EConfigVisibility.EXPERT)
	public boolean prependRepositoryIdentifier = false;

	/** Include/exclude pattern */

	@ConfigExposed(name = INCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description =
			"Ant patterns describing the files to be read from the repository. Files will be matched case-insensitively. "
					+ "Patterns can be inserted in two ways:\n"
					+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
					+ "    **.java\n"
					+ "    **/*.js\n"
					+ "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js\n"
					+ "Lines starting with '##' are ignored."
	)
	public final List<String> codeIncludePatterns = new ArrayList<>();

	@ConfigExposed(name = EXCLUDED_FILE_NAMES_PARAMETER_NAME, multilineText = true, description =
			"Ant patterns describing the files to be excluded from the repository. Files will be matched "
					+ "case-insensitively. "
					+ "Patterns can be inserted in two ways:\n"
					+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
					+ "    **/*test/*\n"
					+ "    **/*Test*\n"
					+ "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*\n"
					+ "Lines starting with '##' are ignored."
	)
	public final List<String> codeExcludePatterns = new ArrayList<>();

	/** Branch configuration */
	@ConfigExposed(name = ENABLE_BRANCH_ANALYSIS_PARAMETER_NAME, description =
			"Whether not only the main line but also branches should be analyzed.", dependentOptions = {
			INCLUDED_BRANCHES_PARAMETER_NAME,
			EXCLUDED_BRANCHES_PARAMETER_NAME}, visibility = EConfigVisibility.ADVANCED)
	public boolean branchingEnabled = branchingEnabledDefaultValue();

	/** Include and exclude branches */
	@ConfigExposed(name = INCLUDED_BRANCHES_PARAMETER_NAME, description =
			"Regex patterns describing the branches to be read from the repository. Patterns can be separated by " +
					"comma or newline. Leave empty to include all branches.\n" + "Lines starting with '##' are ignored.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public final List<String> branchIncludePatterns = new ArrayList<>(Arrays.asList(".*"));

	@ConfigExposed(name = EXCLUDED_BRANCHES_PARAMETER_NAME, description =
			"Regex patterns describing the branches to be excluded from the repository. Patterns can be separated by " +
					"comma or newline\n" + "Lines starting with '##' are ignored.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	public final List<String> branchExcludePatterns = new ArrayList<>();

	/** Start/end revision/date */
	@ConfigExposed(name = START_REVISION_PARAMETER_NAME, description =
			"The first date or revision to be read. If left empty, the entire history will be read.", visibility = EConfigVisibility.ADVANCED)
	protected String startRevision = dateStringOneYearAgo();

	/**
	 * A null end revision means reading up to the latest revision. Both null and "0" are treated
	 * as empty.
	 */
	@ConfigExposed(name = "End revision", description =
			"The last date or revision to be read. If left empty, the history up to the latest revision is read.", visibility = EConfigVisibility.EXPERT)
	protected String endRevision = null;

	/**
	 * Filtered regions from files specified via regular expressions. Matching parts
	 * will not be processed.
	 */
	@ConfigExposed(name = "Text filter", multilineText = true, description =
			"A list of regular expressions describing what parts of a file should be excluded from "
					+ "analysis, e.g. generated code. The syntax conforms to Java regular expressions. Multiple "
					+ "patterns can be separated by line break or comma." +
					ESCAPE_IN_JAVA_REGEX_HINT
					+ "\nLines starting with '##' are ignored.", visibility = EConfigVisibility.EXPERT)
	private final List<String> textFilter = new ArrayList<>();

	/**
	 * Language mapping from ant pattern to language.
	 */
	@ConfigExposed(name = "Language mapping", description =
			"Mapping from ant pattern to language used to override default language mapping. "
					+ "Example: **.jav -> JAVA, **/code/*.sql -> PLSQL", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> languageMapping = new PairList<>();

	/**
	 * Report mapping from ant pattern to report type.
	 */
	@ConfigExposed(name = ANALYSIS_REPORT_MAPPING_NAME, description =
			"Mapping from ant pattern to report format to be imported. Example: **/junit.xml -> JUNIT, "
					+ "**/jacoco.xml -> JACOCO", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> reportMapping = new PairList<>();

	/**
	 * A regular expression to extract the partition from the path of an analysis
	 * artifact. The first group is used as partition.
	 */
	@ConfigExposed(name = "Partition Pattern", description =
			"A regular expression to extract the partition from the path of the artifacts. The first group is used as "
					+ "partition e.g. " +
					" use sub-folders of coverage as partition \"coverage/([^/]+)/\"", visibility = EConfigVisibility.EXPERT)
	public String partitionPattern = "";

	/**
	 * Excludes the complete content of files whose content matches one of the
	 * given regular expressions.
	 */
	@ConfigExposed(name = "Content exclude", description = "A comma-separated list of filters that removes the complete content of an file "
			+ "(i.e., content is shown in grey and not analyzed) based on a regular expression matched against the "
			+ "file's content. The syntax conforms to Java regular expressions." +
			"The provided regex must match a substring of the file's content, i.e. 'generated' (without quotes) will " +
			"exclude all files containing the substring 'generated'. " +
			ESCAPE_IN_JAVA_REGEX_HINT
			+ "\nLines starting with '##' are ignored.", multilineText = true, visibility = EConfigVisibility.ADVANCED)
	private final List<String> contentExclude = new ArrayList<>();

	/**
	 * Parsed by FileSystemUtils.parseDataSize. An empty value skips validation.
	 */
	@ConfigExposed(name = "File-size exclude", description = "A file size limit (i.e., contents of larger files are "
			+ "shown in grey and not analyzed). The file size is given in bytes with units (B, KB, KiB, ...). The "
			+ "default limit is 1MB which corresponds to about 20-30 kLOC.", visibility = EConfigVisibility.EXPERT)
	private String fileSizeExclude = "1MB";

	/** Repository polling interval (in seconds). */
	@ConfigExposed(name = "Polling interval", description =
			"Delay used for polling the repository in seconds (default is 60 seconds).", visibility = EConfigVisibility.ADVANCED
			, changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = 60;

	/**
	 * If this is true, the contained files will only be used for source library
	 * lookup, but not for analysis. Library files will also not be visible in
	 * Melnevo. For example, this can be used for third-party C/C++ header files
	 * that are required for compilation.
	 */
	@ConfigExposed(name = "Source library connector", description =
			"If this is true, the contained files wcredentials, pathSuffix, " +
					"DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODEill only be used for source library lookup, but not for analysis. Library files will also not be visible in Melnevo. For example, this " +
					"can be used for third-party C/C++ header files that are required for compilation.", visibility = EConfigVisibility.EXPERT
	)
	public boolean sourceLibraryConnector = false;

	/**
	 * If this is true, the repository will not be polled after the current head is
	 * reached.
	 */
	@ConfigExposed(name = "Run to exhaustion", description =
			"If this is true, the repository will not be polled after the current head is reached.", visibility = EConfigVisibility.EXPERT
	)
	public boolean runToExhaustion = false;

	/**
	 * Whether commits without changes should be included in analysis and the commit
	 * tree (default is false).
	 */
	@ConfigExposed(name = "Preserve empty commits", description =
			"If this is true, Melnevo also reads and processes commits without relevant changes."
					+ " This can be useful for showing these in the activity stream as well or for post-processing"
					+ " empty commits (e.g. for Gerrit voting).", visibility = EConfigVisibility.EXPERT)
	public boolean keepEmptyCommits = false;

	/**
	 * Size of the deltas produced by this connector (default is 500). For experts only.
	 */
	@ConfigExposed(name = "Delta size", description = "Adjusts the size of deltas produced by this connector "
			+ "(experts only, default is 500).", visibility = EConfigVisibility.EXPERT
			, changeRequiresReAnalysis = false)
	public int deltaSize = 500;

	/** Path prefix transformation */
	@ConfigExposed(name = "Path prefix transformation", description =
			"Prefix transformations that are applied to the paths from the repository. So a path that matches a given " +
					"prefix has this prefix replaced by the matched value. Example: 'some_project/trunk -> some_project, " +
					"other_project/trunk -> the_project'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/** Path name transformation */
	@ConfigExposed(name = "Path transformation", description =
			"Regex transformations that are applied to the paths from the repository. Example: '/trunk/ -> /'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> pathTransformation = new PairList<>();

	/**
	 * Trimmed before use. An empty value leaves the encoding parameter unset.
	 */
	@ConfigExposed(name = "Encoding", description =
			"This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. Leave this empty to " +
					"use the platform's default encoding.", visibility = EConfigVisibility.EXPERT)
	public String encodingName = "";
	/**
	 * Author name transformation.
	 */
	@ConfigExposed(name = "Author transformation", description =
			"Regex transformations that are applied to the authors of the repository. Example: 'Bob -> Robert'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> authorTransformation = new PairList<>();

	/** Branch name transformation */
	@ConfigExposed(name = "Branch transformation", description =
			"Regex transformations that are applied to the branch names of the repository. The mapping should be "
					+ "one-to-one. Note that include/exclude patterns for branch names are evaluated before the "
					+ "transformation. Example: 'master -> main'", visibility = EConfigVisibility.EXPERT)
	private final PairList<String, String> branchTransformation = new PairList<>();

	/**
	 * Stores the name of the trigger that is used to retrieve the changes from the
	 * repository.
	 */
	protected String changeRetrieverTriggerName;

	/** Constructor. */
	protected RepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName) {
		// The connector category is always SOURCE_CODE_REPOSITORY for every subclass.
		super(connectorType, EConnectorType.SOURCE_CODE_REPOSITORY);
		// Subclasses supply the default branch name. It may be null or empty here, which validate
		// later rejects.
		this.defaultBranchName = defaultBranchName;
	}

	/** Default value of this parameter. */
	private static String dateStringOneYearAgo() {
		// The default start is today's local date minus one year, formatted as yyyy-MM-dd. For
		// example, a descriptor created on 2024-03-15 gets "2023-03-15". If today is February 29,
		// the result is clamped to February 28. The value depends on when the object is
		// constructed, not on when it is analyzed.
		return DateTimeFormatter.ISO_LOCAL_DATE.format(LocalDate.now().minus(1, ChronoUnit.YEARS));
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This only checks that the identifier is not empty. The character rules are enforced by
		// validate.
		checkNotEmpty(repositoryIdentifier, REPOSITORY_IDENTIFIER_PARAMETER_NAME);

		createIndexes(proxy);
		createChangeRetrieverTrigger(proxy);
		// The change retriever trigger must be created before the content update trigger.
		// createChangeRetrieverTrigger stores changeRetrieverTriggerName, which
		// storeConfigurationData later maps to the repository URL.
		createContentUpdateTrigger(proxy);
		createIssueCsvTrigger(proxy);
	}

	/**
	 * Used to add a synchronizing trigger which is used to synchronize the
	 * incoming issue-csvs with the repository information.
	 */
	private void createIssueCsvTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The report format check is case-insensitive because of toUpperCase. For example,
		// "issue_csv" and "ISSUE_CSV" both enable the synchronizer. A toUpperCase call with the
		// default locale can map letters differently in some locales.
		if (CollectionUtils.anyMatch(reportMapping.extractSecondList(),
				reportFormat -> reportFormat.toUpperCase().equals(EReportFormat.ISSUE_CSV.name()))) {
			TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(
					RepositoryCommitIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL);
			// Issue ids are taken as runs of digits in commit messages. For example, "fix 123 and
			// 45" yields "123" and "45". The rename list is always empty, so ids pass through
			// unchanged.
			issueMappingSynchronizer.addBlockParameter("issue-pattern.regex", ISSUE_CSV_COMMIT_MESSAGE_MAPPING);
			issueMappingSynchronizer.addPairListBlockParameter("issue-id-rename.pattern",
					"issue-id-rename.replacement", new PairList<>());
			proxy.createTrigger(issueMappingSynchronizer);
		}
	}

	/**
	 * Creates the indexes for the connector to which all files from all revisions
	 * are written.
	 */
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This index name must match the one used in the renameIndex call in setCommonParameters,
		// or the triggers will read another index.
		proxy.createProjectIndex(RepositoryChangeIndex.class, repositoryIdentifier + "-repositorychanges");
		// The commit tree index name is built by CommitTreeIndex, while the triggers use
		// getCommitTreeName to rename their index. Both must produce the same name for the same
		// identifier.
		proxy.createProjectIndex(CommitTreeIndex.class, CommitTreeIndex.getIndexNameForRepository(repositoryIdentifier));
	}

	/**
	 * Sets up the trigger for the change retriever and remembers its name.
	 */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName(), ETriggerConcurrency.OUTPUT_ISOLATED);
		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);

		// This name is only set when configureProject runs. If storeConfigurationData is called
		// before that, a null trigger name is inserted for a non-empty URL.
		changeRetrieverTriggerName = proxy.createTrigger(trigger, this.repositoryIdentifier);
	}

	private void createContentUpdateTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName(), ETriggerConcurrency.PARALLEL);
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger, proxy.getConfiguredLanguages());
		proxy.createTrigger(trigger, this.repositoryIdentifier);
	}

	/** Sets common parameters for all repositories */
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector.value", Boolean.toString(sourceLibraryConnector));

		/*
		 * Rename the commit-tree index to the repository-specific one
		 */
		trigger.renameIndex("commit-tree", getCommitTreeName());

		trigger.addBlockParameters("code-include.pattern",
				CollectionUtils.unionSet(codeIncludePatterns, reportMapping.extractFirstList()));
		trigger.addBlockParameters("code-exclude.pattern", codeExcludePatterns);

		// Empty or "0" revisions are left out entirely rather than passed on as empty values.
		if (!isEmptyRevision(startRevision)) {
			trigger.addBlockParameter("start-revision.value", startRevision);
		}
		if (!isEmptyRevision(endRevision)) {
			trigger.addBlockParameter("end-revision.value", endRevision);
		}

		// Filling in ".*" here changes the field itself, not just the trigger parameters. An empty
		// include list therefore becomes [".*"] for every later caller too. This method runs once
		// for the change retriever and once for the content updater, and the first call already
		// makes the list non-empty.
		if (branchIncludePatterns.isEmpty()) {
			// If the user does not add an (explicit) value to the include branches, we just include
			// everything
			branchIncludePatterns.add(".*");
		}

		trigger.addBlockParameter("default-branch.name", getDefaultBranchName());
		trigger.addBlockParameter("branching-enabled.value", Boolean.toString(branchingEnabled));
		trigger.addBlockParameters("branch-include.pattern", branchIncludePatterns);
		trigger.addBlockParameters("branch-exclude.pattern", branchExcludePatterns);
		trigger.addPairListBlockParameter("branch-rename.pattern", "branch-rename.replacement",
				branchTransformation);

		// use the repository-specific repository changes index
		trigger.renameIndex("single-repositorychanges", repositoryIdentifier + "-repositorychanges");
	}

	/** Returns the name of the commit tree */
	public String getCommitTreeName() {
		return getCommitTreeName(repositoryIdentifier);
	}

	/** Returns the name of the commit tree */
	protected static String getCommitTreeName(String repositoryIdentifier) {
		// For example, identifier "repo1" gives "repo1-commit-tree".
		return repositoryIdentifier + "-" + "commit-tree";
	}

	/** Returns the default branch name */
	public String getDefaultBranchName() {
		// This asserts instead of throwing a checked exception. validate reports an empty name as
		// a ConnectorValidationException first, so this assertion only fires if validation was
		// skipped.
		CCSMAssert.isTrue(!StringUtils.isEmpty(defaultBranchName), CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		return defaultBranchName;
	}

	/**
	 * Returns the transformed default branch name, i.e. the default branch name
	 * with the branch transformation applied.
	 */
	public String getTransformedDefaultBranchName() {
		// A new StringTransformation is compiled from the branch transformation on every call. A
		// malformed pattern throws PatternSyntaxException here unless validate ran first.
		return getBranchTransformation().apply(getDefaultBranchName());
	}

	/** Returns true if the given revisionOrDate is null, empty or "0". */
	private static boolean isEmptyRevision(String revisionOrDate) {
		// "0" counts as an empty revision, so neither start nor end is passed to the trigger. This
		// means the whole history, or everything up to the latest revision, is read.
		return StringUtils.isEmpty(revisionOrDate) || "0".equals(revisionOrDate);
	}

	/** Sets parameters for the file retriever specified by the sub-classes */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// validate reports the same problem with a more specific message. This check also covers
		// configuring without validating first.
		checkNotEmpty(codeIncludePatterns, INCLUDED_FILE_NAMES_PARAMETER_NAME);

		trigger.addBlockParameter("keep-empty-commits.value", Boolean.toString(keepEmptyCommits));

		// This is only a non-negative check. validate already rejects zero for delta size and
		// polling interval.
		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE, Integer.toString(deltaSize));
		checkNonNegative(pollingIntervalSeconds, "Polling interval");
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS, Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
	}

	/** Set parameters for the content update trigger. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger, Collection<ELanguage> configuredLanguages) {

		// Prefix the paths with the repository identifier
		if (prependRepositoryIdentifier) {
			// This only sets the prefix. The actual prefixing of paths is done by the block that
			// receives this parameter.
			trigger.addBlockParameter("project.name", repositoryIdentifier);
		}

		trigger.addPairListBlockParameter("path-transformation-pattern.regex",
				"path-transformation-pattern.replacement", pathTransformation);
		trigger.addPairListBlockParameter("path-transformation-prefix.prefix", "path-transformation-prefix.replacement",
				pathPrefixTransformation);
		trigger.addPairListBlockParameter("author-rename.pattern", "author-rename.replacement",
				authorTransformation);
		trigger.addBlockParameters("textfilter.pattern", textFilter);
		trigger.addBlockParameters("content-exclude.pattern", contentExclude);
		trigger.addBlockParameter("file-size-exclude.file-size", fileSizeExclude);

		// Only use non empty values from the encoding to configure the blocks
		if (!StringUtils.isEmpty(encodingName)) {
			// The name is trimmed so that surrounding whitespace from the configuration does not
			// break the charset lookup.
			trigger.addBlockParameter("encoding.name", encodingName.trim());
		}

		// The content updater is rescheduled after an error. The change retriever trigger does not
		// set this.
		trigger.setSchedulingParameter(ESchedulingParameter.RESCHEDULE_ON_ERROR, String.valueOf(true));

		trigger.addPairListBlockParameter("report-mapping.pattern", "report-mapping.format", reportMapping);

		trigger.addBlockParameter("partition-pattern.regex", partitionPattern);

		trigger.addPairListBlockParameter("language-mapping.pattern", "language-mapping.language", languageMapping);
		trigger.addBlockParameters("language", "value", StringUtils.toStrings(configuredLanguages));
	}

	/** Returns the block name of the trigger that retrieves the changes. */
	protected abstract String getChangeRetrieverBlockName();

	/** Returns the block name of the trigger that updates the content */
	protected abstract String getContentUpdaterBlockName();

	/**
	 * Validation errors are reported with the repository identifier as their location.
	 */
	@Override
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// validate requires values greater than 0, while configureProject only checks that they
		// are non-negative. A zero value therefore fails validation but would pass the check
		// there.
		if (deltaSize <= 0) {
			throw new ConnectorValidationException("Delta size must be greather than 0");
		}

		if (pollingIntervalSeconds <= 0) {
			throw new ConnectorValidationException("Polling interval must be greather than 0");
		}

		// The whole identifier must match, and the pattern requires at least one character, so an
		// empty string fails. The identifier is used in index names such as
		// "<id>-repositorychanges", which is why other characters are not allowed.
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier).matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty or contain invalid characters. Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}

		if (codeIncludePatterns.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern. For example: **.java");
		}

		validateAntPattern(INCLUDED_FILE_NAMES_PARAMETER_NAME, codeIncludePatterns);
		validateAntPattern(EXCLUDED_FILE_NAMES_PARAMETER_NAME, codeExcludePatterns);

		// The name is trimmed before the check, matching the trimmed value passed to the trigger
		// in setContentUpdaterParameters. For example, " UTF-8 " is accepted.
		if (!StringUtils.isEmpty(encodingName) && !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException("Unsupported charset on this platform: " + encodingName);
		}

		if (StringUtils.isEmpty(defaultBranchName)) {
			throw new ConnectorValidationException(CONFIGURE_DEFAULT_BRANCH_ERROR_MESSAGE);
		}

		// An empty include list passes this check. It is replaced with ".*" later, when triggers
		// are configured.
		validateRegexPattern("branch include", branchIncludePatterns);
		validateRegexPattern("branch exclude", branchExcludePatterns);

		validateRevisionOrDate(startRevision, START_REVISION_PARAMETER_NAME);
		validateRevisionOrDate(endRevision, "End revision");
		validateStartEndDateOrder(startRevision, endRevision, "Revision");

		validateTextFilters();
		validateFileSizeExclude();
		validateLanguageMapping();
		validateReportMapping();
		// An empty partition pattern compiles and is passed to the trigger as an empty value.
		validateRegexPattern("partition", partitionPattern);

		// Only the pattern side of each transformation is compiled here. The replacement side is
		// not checked, and the path prefix transformation uses plain prefixes, so it is not
		// validated as a regex.
		validateRegexPattern("path transformation (first part)", pathTransformation.extractFirstList());
		validateRegexPattern("author transformation (first part)", authorTransformation.extractFirstList());
		validateRegexPattern("branch transformation (first part)", branchTransformation.extractFirstList());

	}

	/**
	 * Validates a list of Ant patterns (see {@link AntPatternUtils}) by building
	 * regular expressions from them. Throws a
	 * {@link ConnectorValidationException} with a user-friendly message indicating
	 * the given parameterName in case of problems.
	 */
	private static void validateAntPattern(String parameterName, List<String> patterns)
			throws ConnectorValidationException {
		for (String pattern : patterns) {
			try {
				AntPatternUtils.convertPattern(pattern, false);
			} catch (PatternSyntaxException e) {
				throw new ConnectorValidationException(String.format(
						"Problem parsing pattern '%s' in parameter '%s': %s", pattern, parameterName, e.getMessage()),
						e);
			}
		}
	}

	/** Validate a list of regular expression patterns. */
	private static void validateRegexPattern(String name, List<String> regexes) throws ConnectorValidationException {
		for (String regex : regexes) {
			validateRegexPattern(name, regex);
		}
	}

	/** Validate a regular expression pattern. */
	private static void validateRegexPattern(String name, String regex) throws ConnectorValidationException {
		try {
			Pattern.compile(regex);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					String.format("Problem parsing %s pattern '%s': %s", name, regex, e.getMessage()), e);
		}
	}

	/** Validates the language mapping */
	private void validateLanguageMapping() throws ConnectorValidationException {
		validateAntPattern("Language mapping (first part)", languageMapping.extractFirstList());
		for (String language : languageMapping.extractSecondList()) {
			// Language names are matched ignoring case. For example, "java" resolves to JAVA.
			if (EnumUtils.valueOfIgnoreCase(ELanguage.class, language) == null) {
				throw new ConnectorValidationException("Unknown language '" + language + "' found in language mapping!");
			}
		}
	}

	/** Validates the report format mapping */
	private void validateReportMapping() throws ConnectorValidationException {
		validateAntPattern("Report mapping (first part)", reportMapping.extractFirstList());
		for (String format : reportMapping.extractSecondList()) {
			// Report format names are also matched ignoring case, which is consistent with the
			// upper-casing in createIssueCsvTrigger.
			if (EnumUtils.valueOfIgnoreCase(EReportFormat.class, format) == null) {
				throw new ConnectorValidationException(
						"Unknown report format '" + format + "' found in report format mapping!");
			}
		}
	}

	/** Validates the file-size is parseable. */
	private void validateFileSizeExclude() throws ConnectorValidationException {
		// An empty size skips parsing, so the empty value is still passed to the trigger
		// unchanged.
		if (StringUtils.isEmpty(fileSizeExclude)) {
			return;
		}

		try {
			// Only NumberFormatException is turned into a validation error. Any other exception
			// from parsing propagates as it is.
			FileSystemUtils.parseDataSize(fileSizeExclude);
		} catch (NumberFormatException e) {
			throw new ConnectorValidationException("File-size exclude is not a valid size.");
		}
	}

	/** Validates the text filter syntax */
	private void validateTextFilters() throws ConnectorValidationException {
		validateRegexPattern("text filter", textFilter);
	}

	/**
	 * Validates that the given value is a date or a revision of the underlying
	 * repository (see {@link #validateRevision}). Empty values are accepted.
	 */
	protected void validateRevisionOrDate(String revisionOrDate, String displayName)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(revisionOrDate)) {
			return;
		}

		// A value is accepted if it parses as a date or if the subclass accepts it as a revision.
		// The date check comes first, so validateRevision is only asked about values that are not
		// dates.
		if (!ConnectorUtils.parseDate(revisionOrDate).isPresent() && !validateRevision(revisionOrDate)) {
			throw new ConnectorValidationException(displayName + " is not a valid date or revision");
		}
	}

	/**
	 * Has to be implemented by subclasses to check whether a revision is valid for the configured repository.
	 */
	protected abstract boolean validateRevision(String revisionOrDate);

	/**
	 * Validates that, if both exist, start and end date are in the right order
	 */
	private static void validateStartEndDateOrder(String startDate, String endDate, String displayName)
			throws ConnectorValidationException {
		// An empty start or end means an open range, so there is nothing to compare.
		if (StringUtils.isEmpty(startDate) || StringUtils.isEmpty(endDate)) {
			return;
		}

		Optional<ZonedDateTime> start = ConnectorUtils.parseDate(startDate);
		// The end date is parsed as the end of its day, so the same day for start and end passes
		// the check. For example, start "2023-01-01" and end "2023-01-01" span a full day.
		Optional<ZonedDateTime> end = ConnectorUtils.parseDateGetEndOfDay(endDate);

		// The order is only checked when both values parse as dates. Revision ids are never
		// compared, and a mixed pair of date and revision is not compared either.
		if (start.isPresent() && end.isPresent() && !start.get().isBefore(end.get())) {
			throw new ConnectorValidationException(displayName + ": the start date is not before the end date");
		}
	}

	@Override
	public void storeConfigurationData(SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		// The null second argument is passed to openProjectIndex as it stands.
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);

		String repositoryUrl = getRepositoryUrl();
		// A subclass without a URL creates no mapping, so its trigger cannot be found by URL.
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl, this.changeRetrieverTriggerName);
		}
	}

	/**
	 * Returns the default value for {@link #branchingEnabled }. This can be
	 * overwritten by subclasses.
	 */
	protected boolean branchingEnabledDefaultValue() {
		// The field initializer calls this overridable method during construction, before subclass
		// fields are initialized. An override must therefore not depend on subclass state.
		return false;
	}

	/**
	 * Returns the repository URL, which is mapped to the change retriever trigger
	 * if it is not empty.
	 */
	protected abstract String getRepositoryUrl();

	/**
	 * Returns a {@link StringTransformation} for the configured branch
	 * transformation.
	 */
	public StringTransformation getBranchTransformation() {
		// The patterns are compiled on every call. A caller that needs this often should keep the
		// result rather than calling again.
		return new StringTransformation(branchTransformation.mapFirst(Pattern::compile));
	}

	/** Returns the identifier for this repository */
	public String getRepositoryIdentifier() {
		return repositoryIdentifier;
	}

	/*
	 * Setter to be used for creation in testing
	 */

	/**
	 * Allows setting {@link #startRevision} for testing.
	 */
	public void setStartRevisionForTesting(String startRevision) {
		// This bypasses validate, so any value is accepted, including "0", which counts as an
		// empty revision.
		this.startRevision = startRevision;
	}

	/**
	 * Allows setting {@link #endRevision} for testing.
	 */
	public void setEndRevisionForTesting(String endRevision) {
		this.endRevision = endRevision;
	}

	/**
	 * Allows setting {@link #defaultBranchName} for testing.
	 */
	public void setDefaultBranchNameForTesting(String defaultBranchName) {
		// A null or empty name set here makes getDefaultBranchName fail its assertion.
		this.defaultBranchName = defaultBranchName;
	}

}
