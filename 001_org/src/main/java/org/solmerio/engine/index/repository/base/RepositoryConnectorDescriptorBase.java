package org.solmerio.engine.index.repository.base;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.MultilineStringList;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for descriptors of repository-connectors. This fixes the
 * {@link EConnectorType} to {@link EConnectorType#SOURCE_CODE_REPOSITORY}.
 */
public abstract class RepositoryConnectorDescriptorBase extends
		ConnectorDescriptorBase {

	/** Pattern to be matched for repository identifier. */
	private static final Pattern REPOSITORY_IDENTIFIER_PATTERN = Pattern
			.compile("[a-zA-Z0-9_-]+");

	/** Identifier of the repository */
	@AConfigExposed(name = "Repository identifier", description = "A unique identifier used to reference the repository. This is also shown in the UI and should have a meaningful value.")
	protected String repositoryIdentifier = "repository1";

	/** Whether to prefix paths with the repository identifier instead of project name */
	@AConfigExposed(name = "Prepend repository identifier", visibility = EConfigVisibility.EXPERT, description = "Whether to include the repository identifier as a prefix for the created file paths.")
	public boolean prependRepositoryIdentifier = false;

	/** Ant-like patterns to include in the dump. */
	@AConfigExposed(name = "Included file names", description = "Ant patterns describing the files to be read from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **.java\n"
			+ "    **/*.js\n"
			+ "2. Single line with patterns separated by a comma, e.g. **.java, **/*.js")
	public final MultilineStringList includePatterns = new MultilineStringList();

	/** Ant-like patterns to exclude from the dump. */
	@AConfigExposed(name = "Excluded file names", description = "Ant patterns describing the files to be excluded from the repository. Patterns can be inserted in two ways:\n"
			+ "1. Multiple lines where each pattern is inserted in a new line, e.g.:\n"
			+ "    **/*test/*\n"
			+ "    **/*Test*\n"
			+ "2. Single line with patterns separated by a comma, e.g. **/*test/*, **/*Test*")
	private final MultilineStringList excludePatterns = new MultilineStringList();

	/** Content filters. */
	@AConfigExposed(name = "Text filter", visibility = EConfigVisibility.EXPERT, description = "A comma-separated list of regular expressions describing what parts of a file should be excluded from analysis,"
			+ " e.g. generated code. The syntax conforms to Java regular expressions. Make sure to escape reserved characters like '(', ')' or '.' properly with the escape character '\\'.")
	private final List<String> textFilter = new ArrayList<>();

	/** Content filters. */
	@AConfigExposed(name = "Content exclude", visibility = EConfigVisibility.ADVANCED, description = "A comma-separated list of filters that removes the complete content of an file (i.e. treating it as an empty file) based on a regular expression matched against the file's content."
			+ " The syntax conforms to Java regular expressions. The provided regex must match a substring of the file's content,"
			+ " i.e. 'generated' (without quotes) will exclude all files containing the substring 'generated'."
			+ " Make sure to escape reserved characters like '(', ')' or '.' properly, e.g. '@Generated\\(GeneratorOptions.\\.OVERWRITE\\).'")
	private final MultilineStringList contentExclude = new MultilineStringList();

	/** Polling interval for the repository connector. */
	@AConfigExposed(name = "Polling interval", visibility = EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is 60 seconds).")
	public int pollingIntervalSeconds = 60;

	/** Whether the connector is used for hidden elements. */
	@AConfigExposed(name = "Source library connector", visibility = EConfigVisibility.EXPERT, description = "If this is true, the contained files will only be used for source library lookup, but not for"
			+ " analysis. Library files will also not be visible in Melnevo. For example, this can be used"
			+ " for third-party C/C++ header files that are required for compilation.")
	public boolean sourceLibraryConnector = false;

	/** Whether to stop polling once the current head is reached. */
	@AConfigExposed(name = "Run to exhaustion", visibility = EConfigVisibility.EXPERT, description = "If this is true, the repository will not be polled after the current head is reached.")
	public boolean runToExhaustion = false;

	/** The maximum number of files written per delta */
	@AConfigExposed(name = "Delta size", visibility = EConfigVisibility.EXPERT, description = "Adjusts the size of deltas produced by this connector (experts only, default is 500).")
	public int deltaSize = 500;

	/**
	 * Prefix transformations. Each pair maps from the prefix to be transformed
	 * to the replacement.
	 */
	@AConfigExposed(name = "Path prefix transformation", visibility = EConfigVisibility.EXPERT, description = "Prefix transformations that are applied to the paths from the repository. "
			+ "So a path that matches a given prefix has this prefix replaced by the matched value. "
			+ "Example: 'some_project/trunk -> some_project, other_project/trunk -> the_project'")
	private final PairList<String, String> pathPrefixTransformation = new PairList<>();

	/**
	 * Regex transformations. Each pair maps from the regex pattern to be
	 * transformed to the replacement.
	 */
	@AConfigExposed(name = "Path transformation", visibility = EConfigVisibility.EXPERT, description = "Regex transformations that are applied to the paths from the repository. "
			+ "Example: '/trunk/ -> /'")
	private final PairList<String, String> pathTransformation = new PairList<>();

	/** The charset encoding used for reading file contents. */
	@AConfigExposed(name = "Encoding", visibility = EConfigVisibility.EXPERT, description = "This can be used to set the encoding used (e.g. UTF-8, latin1) when reading files. Leave this empty to use the platform's default encoding.")
	public String encodingName = "";

	/** Name of the created change retriever trigger. */
	private String changeRetrieverTriggerName;

	/** Constructor */
	protected RepositoryConnectorDescriptorBase(String name, String url,
			String description) {
		super(name, EConnectorType.SOURCE_CODE_REPOSITORY, url, description);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		checkNotEmpty(repositoryIdentifier, "Repository identifier");

		createIndexes(proxy);

		createChangeRetrieverTrigger(proxy);
		createContentUpdateTrigger(proxy);
	}

	/** Creates the indexes used by this connector. */
	protected void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		proxy.createIndex(repositoryIdentifier + "-repositorychanges",
				RepositoryChangeIndex.class, EStorageOption.COMMIT_ISOLATED);
	}

	/** Creates trigger that retrieves change set from the SCM. */
	private void createChangeRetrieverTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getChangeRetrieverBlockName());
		setCommonParameters(trigger);
		setChangeRetrieverParameters(trigger);

		changeRetrieverTriggerName = proxy.createTrigger(trigger,
				repositoryIdentifier);
	}

	/** Creates trigger that reads contents. */
	private void createContentUpdateTrigger(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder trigger = new TriggerBuilder(getContentUpdaterBlockName());
		setCommonParameters(trigger);
		setContentUpdaterParameters(trigger);

		proxy.createTrigger(trigger, repositoryIdentifier);
	}

	/** Sets parameters shared by all blocks. */
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		trigger.addBlockParameter("connection.identifier", repositoryIdentifier);
		trigger.addBlockParameter("hidden-element-connector.value",
				Boolean.toString(sourceLibraryConnector));

		String startRevision = getStartRevision();
		if (startRevision != null) {
			trigger.addBlockParameter("startRevision.value", startRevision);
		}

		trigger.renameIndex("single-repositorychanges", repositoryIdentifier
				+ "-repositorychanges");
	}

	/** Sets parameters used by the change retriever block. */
	protected void setChangeRetrieverParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {
		checkNotEmpty(includePatterns, "Included file names");
		trigger.addBlockParameters("include.pattern", includePatterns);
		trigger.addBlockParameters("exclude.pattern", excludePatterns);

		String endRevision = getEndRevision();
		if (endRevision != null) {
			trigger.addBlockParameter("endRevision.value", endRevision);
		}

		checkNonNegative(deltaSize, "Delta size");
		trigger.setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE,
				Integer.toString(deltaSize));

		checkNonNegative(pollingIntervalSeconds, "Polling interval");
		trigger.setSchedulingParameter(ESchedulingParameter.PERIOD_SECONDS,
				Integer.toString(pollingIntervalSeconds));
		trigger.setSchedulingParameter(ESchedulingParameter.RUN_TO_EXHAUSTION, Boolean.toString(runToExhaustion));
	}

	/** Sets parameters used by the content updater block. */
	protected void setContentUpdaterParameters(TriggerBuilder trigger) {
		if (prependRepositoryIdentifier) {
			trigger.addBlockParameter("project.name", repositoryIdentifier);
		}

		// add include pattern, as otherwise no files are considered for
		// content-updater block
		trigger.addBlockParameter("include.pattern", "**");

		for (int i = 0; i < pathTransformation.size(); i++) {
			trigger.addBlockParameter("path-transformation-pattern.regex",
					pathTransformation.getFirst(i));
			trigger.addBlockParameter("path-transformation-pattern.replacement",
					pathTransformation.getSecond(i));
		}

		for (int i = 0; i < pathPrefixTransformation.size(); i++) {
			trigger.addBlockParameter("path-transformation-prefix.prefix",
					pathPrefixTransformation.getFirst(i));
			trigger.addBlockParameter(
					"path-transformation-prefix.replacement",
					pathPrefixTransformation.getSecond(i));
		}
		trigger.addBlockParameters("textfilter.pattern", textFilter);
		trigger.addBlockParameters("content-exclude.pattern", contentExclude);

		if (!StringUtils.isEmpty(encodingName)) {
			trigger.addBlockParameter("encoding.name", encodingName.trim());
		}

		trigger.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.PARALLEL.name());
		trigger.setSchedulingParameter(ESchedulingParameter.RESCHEDULE_ON_ERROR,
				Boolean.toString(true));
	}

	/**
	 * Returns name of block used to retrieve and validate changes from
	 * repository.
	 */
	protected abstract String getChangeRetrieverBlockName();

	/**
	 * Returns name of block used to persist file contents in content index.
	 */
	protected abstract String getContentUpdaterBlockName();

	/**
	 * The start revision, or <code>null</code> for most recent revision
	 * 
	 * @throws ProjectConfigurationException
	 *             in case specified start revision is invalid
	 */
	protected abstract String getStartRevision()
			throws ProjectConfigurationException;

	/**
	 * The end revision, or <code>null</code> for most recent revision
	 * 
	 * @throws ProjectConfigurationException
	 *             in case specified end revision is invalid
	 */
	protected abstract String getEndRevision()
			throws ProjectConfigurationException;

	/** {@inheritDoc} */
	@Override
	protected String getErrorLocation() {
		return repositoryIdentifier;
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		if (!REPOSITORY_IDENTIFIER_PATTERN.matcher(repositoryIdentifier)
				.matches()) {
			throw new ConnectorValidationException(
					"Repository identifier may not be empty of contain invalid characters. Must match "
							+ REPOSITORY_IDENTIFIER_PATTERN.pattern());
		}

		if (includePatterns.isEmpty()) {
			throw new ConnectorValidationException(
					"You must provide at least one include pattern. For example: **.java");
		}

		if (!StringUtils.isEmpty(encodingName)
				&& !Charset.isSupported(encodingName.trim())) {
			throw new ConnectorValidationException(
					"Unsupported charset on this platform: " + encodingName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void storeConfigurationData(
			SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openIndex(RepositoryToTriggerMappingIndex.INDEX_NAME,
						RepositoryToTriggerMappingIndex.class, null);

		String repositoryUrl = getRepositoryUrl();
		if (!StringUtils.isEmpty(repositoryUrl)) {
			mappingIndex.insertMapping(repositoryUrl, changeRetrieverTriggerName);
		}
	}

	/**
	 * Returns the repository URL for URL to trigger lookup, or
	 * <code>null</code> if the repository has no URL.
	 */
	protected abstract String getRepositoryUrl();

}
