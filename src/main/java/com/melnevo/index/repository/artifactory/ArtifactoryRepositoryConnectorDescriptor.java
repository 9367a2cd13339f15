/*
 * Holds the user-facing settings of an Artifactory connector and turns them into block parameters
 * and indexes for the import. init must run before validation, since it stores the credentials
 * provider that the timestamp-interpretation checks need. setCommonParameters and createIndexes
 * must agree on index names. The archive index is named per connector, and the foreign commit tree
 * slot is bound either to a referenced connector's tree or to a dummy tree created here. validate
 * checks regex syntax first, then the timestamp-interpretation descriptor, and contacts the live
 * repository last.
 */
package com.melnevo.index.repository.artifactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.CredentialsBasedRepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for the Artifactory repository connector.
 */
public class ArtifactoryRepositoryConnectorDescriptor
		extends CredentialsBasedRepositoryConnectorDescriptorBase {

	/** The default branch name used for artifactory connectors. */
	public static final String DEFAULT_BRANCH_NAME = "master";

	/** Name of the repository to read from. */
	@ConfigExposed(name = "Repository", description = "The name of the repository to read from.")
	String repositoryName;

	/** Pattern to find files in repository. */
	@ConfigExposed(name = "Name Search Pattern", description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	List<String> nameSearchPatterns = new ArrayList<>(Arrays.asList("*.zip"));

	/** Pattern to find files in repository. */
	@ConfigExposed(name = "Path Search Pattern", description = "The pattern on the full parent path used for finding archive files. Supported wildcards are '*' and '?'. "
			+ "Separate multiple patterns with comma or newline.")
	List<String> pathSearchPatterns = new ArrayList<>();

	/** Regex to extract branch name from path. */
	@ConfigExposed(name = "Branch Extraction Pattern", description = "Pattern used to extract the branch name from "
			+ "the full path. A regex pattern with exactly one capturing group. The group is used to find the "
			+ "branch name from the archive's path.", visibility = EConfigVisibility.ADVANCED)
	String branchExtractionPattern;

	/** Regex to extract timestamp or revision from path. */
	@ConfigExposed(name = "Timestamp Extraction Pattern", description = "Pattern used to extract the timestamp or "
			+ "revision from the full path. A regex pattern with exactly one capturing group. The group is used to "
			+ "find the timestamp name from the archive's path. If this is empty, the creation date from artifactory "
			+ "will be used.", visibility = EConfigVisibility.ADVANCED)
	String timestampExtractionPattern;

	/** Descriptor for interpretation of timestamps. */
	@ConfigExposed(name = "Timestamp Interpretation", description = "Describes how to interpret the value from "
			+ "timestamp extraction. Possible values are 'date:pattern', where pattern is a Java time format "
			+ "descriptor, 'timestamp:seconds' and 'timestamp:millis' for unix timestamps in seconds or milliseconds, "
			+ "'svn:account-name' to interpret the value as a Subversion revision, "
			+ "'git:account-name' to interpret the value as a git commit hash for a file-based git repository, and "
			+ "'connector:repository-identifier' to interpret the value as a revision of a connector in the same "
			+ "project.", visibility = EConfigVisibility.ADVANCED)
	String timestampInterpretation = "date:yyyyMMdd-HHmmss";

	/** Regex to extract prefix from path. */
	@ConfigExposed(name = "Prefix Extraction Pattern", description = "Pattern used to extract an additional prefix "
			+ "that is placed before the name of files extracted from the ZIP files. A regex pattern with exactly "
			+ "one capturing group. The group is used to find the prefix from the archive's path. If this is empty, "
			+ "no prefix will be used.", visibility = EConfigVisibility.ADVANCED)
	String prefixExtractionPattern;

	/**
	 * Unlike the other options, changing this one does not require a re-analysis; it reaches the
	 * import as the string "true" or "false".
	 */
	@ConfigExposed(name = "Ignore extraction failures", description = "When checked, Melnevo will try to ignore "
			+ "errors during timestamp extraction according to the given extraction pattern. This can be useful when "
			+ "many non-conforming paths are expected to be analyzed alongside the conforming paths. When this is "
			+ "unchecked, such errors will stop the import until they are corrected (to avoid importing inconsistent "
			+ "data), when checked the non-conforming path will be skipped but all conforming paths will still be "
			+ "imported.", visibility = EConfigVisibility.EXPERT, changeRequiresReAnalysis = false)
	boolean ignoreExtractionFailures;

	/**
	 * Not serialized with the configuration and null until init runs; only
	 * checkTimestampInterpretation and validateRevision use it, to build timestamp
	 * interpretations.
	 */
	private transient IExternalCredentialsProvider externalCredentialsProvider;

	/**
	 * Configuration option for the repository
	 */
	public static final String REPOSITORY_OPTION = "Repository";

	/**
	 * Configuration option for branch extraction pattern.
	 */
	public static final String BRANCH_EXTRATION_PATTERN_OPTION = "Branch Extraction Pattern";

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// Registers the connector type and makes "master" the default branch name, which
		// validateRevision passes when interpreting a revision.
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void init(ConfigurationInitializationContext context)
			throws ProjectConfigurationException {
		super.init(context);
		// Captured here so later validation can build timestamp interpretations without access to
		// the context.
		externalCredentialsProvider = context.getExternalCredentialsProvider();
	}

	/** {@inheritDoc} */
	protected String getChangeRetrieverBlockName() {
		// The fully qualified class name serves as the block name handed to the base class.
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {

		// Each key is 'parameter.attribute' and must match the field annotations on
		// ArtifactoryRepositoryInfo; for example, "repository-name.value" fills its repositoryName
		// field.
		trigger.addBlockParameter("repository-name.value", repositoryName);
		// Lists are passed whole; the receiving add methods in ArtifactoryRepositoryInfo drop
		// empty entries.
		trigger.addBlockParameters("name-search-pattern.value", nameSearchPatterns);
		trigger.addBlockParameters("path-search-pattern.value", pathSearchPatterns);
		trigger.addBlockParameter("branch-extraction.pattern", branchExtractionPattern);
		trigger.addBlockParameter("timestamp-extraction.pattern", timestampExtractionPattern);
		trigger.addBlockParameter("timestamp-interpretation.value", timestampInterpretation);
		trigger.addBlockParameter("prefix-extraction.pattern", prefixExtractionPattern);
		trigger.addBlockParameter("ignore-extraction-failures.value", Boolean.toString(ignoreExtractionFailures));

		// Prefixes the archive index with the connector's identifier so several Artifactory
		// connectors in one project keep separate archives. An identifier "art" yields
		// "art-artifactory-archive-content", the same name createIndexes creates.
		trigger.renameIndex("artifactory-archive-content",
				repositoryIdentifier + "-" + "artifactory-archive-content");

		String repositoryId;
		try {
			// When the interpretation names another connector, that connector's commit tree is
			// bound as the foreign tree. Otherwise the slot, which ArtifactoryRepositoryInfo
			// always declares as a read index, is bound to the dummy tree.
			repositoryId = ETimestampInterpretationFactory.getReferencedConnectorId(timestampInterpretation).orElse(null);
			if (repositoryId != null) {
				trigger.renameIndex("foreign-commit-tree", getCommitTreeName(repositoryId));
			} else {
				trigger.renameIndex("foreign-commit-tree", getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			// Errors from parsing the descriptor surface as configuration errors.
			throw new ProjectConfigurationException(e);
		}

		// The base class adds its own parameters after the connector-specific ones.
		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// Created under exactly the name that setCommonParameters binds for the archive index.
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class,
				repositoryIdentifier + "-" + "artifactory-archive-content");
		try {
			// Mirrors the choice in setCommonParameters: the dummy tree is created only when no
			// connector is referenced, because a referenced connector brings its own tree.
			if (!ETimestampInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				proxy.createProjectIndex(CommitTreeIndex.class, getDummyCommitTreeName());
			}
		} catch (RepositoryException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	private String getDummyCommitTreeName() {
		// Derived from this connector's own commit tree name, so the two never share a name.
		return "dummy-" + getCommitTreeName();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// The local checks run before checkConnection, so syntax errors are reported without
		// contacting the server.
		super.validate();
		checkExtractionPattern("branch", branchExtractionPattern);
		checkExtractionPattern("timestamp", timestampExtractionPattern);
		checkExtractionPattern("prefix", prefixExtractionPattern);
		checkTimestampInterpretation();
		checkConnection();
	}

	/**
	 * Only regex syntax is checked, not the number of capture groups; an empty or null pattern
	 * means the option is unused and passes.
	 */
	private static void checkExtractionPattern(String patternName, String pattern)
			throws ConnectorValidationException {
		if (StringUtils.isEmpty(pattern)) {
			return;
		}
		try {
			Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new ConnectorValidationException(
					"Invalid " + patternName + " pattern '" + pattern + "': " + e.getMessage());
		}
	}

	/**
	 * Building the interpretation is what checks the descriptor, and a RepositoryException from it
	 * becomes a validation error. A connector-based descriptor is skipped, and null is passed as
	 * the commit tree.
	 */
	private void checkTimestampInterpretation() throws ConnectorValidationException {
		try {
			if (!ETimestampInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation, externalCredentialsProvider, null);
			}
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private void checkConnection() throws ConnectorValidationException {
		// Checked before any client is built, so a missing name fails without network access.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			// Uses the URL and credentials held by the base descriptor.
			SimpleArtifactoryClient artifactoryClient = new SimpleArtifactoryClient(url, username, password);
			if (!artifactoryClient.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException("Repository '" + repositoryName + "' does not exist or is not "
						+ "readable for user '" + username + "'!");
			}
		} catch (RepositoryException e) {
			// A connection failure becomes a validation error that carries the client's message.
			throw new ConnectorValidationException("Could not connect to artifactory: " + e.getMessage());
		}
	}

	/** {@inheritDoc} */
	protected boolean validateRevision(String revision) {
		// Parses the revision with the configured interpretation and the default branch, and
		// rejects it if that throws a RepositoryException. A connector-based interpretation is not
		// checked and always accepts.
		try {
			if (!ETimestampInterpretationFactory.getReferencedConnectorId(timestampInterpretation).isPresent()) {
				ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation,
						externalCredentialsProvider, null).interpretTimestamp(revision, defaultBranchName);
			}
			return true;
		} catch (RepositoryException e) {
			return false;
		}
	}

	/** {@inheritDoc} */
	protected void handlePathSuffix() {
		// no need to do anything
	}

	/** {@inheritDoc} */
	public String getRepositoryUrl() {
		return concatenateAllNonEmpty(url, repositoryName, pathSuffix);
	}

}
