package com.melnevo.index.repository.artifactory;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Information about an Artifactory repository.
 */
public class ArtifactoryRepositoryInfo implements ISolmeRioParameterObject, Closeable {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the foreign commit tree index */
	/* package */ final static String FOREIGN_COMMIT_TREE_INDEX_NAME = "foreign-commit-tree";

	/**
	 * Name of the Artifactory repository.
	 */
	@ASolmeRioFieldParameter(parameter = "repository-name", attribute = "value")
	public String repositoryName;

	/**
	 * Pattern to determine branch name.
	 */
	@ASolmeRioFieldParameter(parameter = "branch-extraction", attribute = "pattern", optional = true)
	public String branchExtractionPattern;

	/**
	 * Pattern to extract date / revision from paths within the repository.
	 */
	@ASolmeRioFieldParameter(parameter = "timestamp-extraction", attribute = "pattern", optional = true)
	public String timestampExtractionPattern;

	/** Compiled pattern for timestamp extraction. */
	private Pattern compiledTimestampExtractionPattern;

	/** Specification for timestamp interpretation. */
	@ASolmeRioFieldParameter(parameter = "timestamp-interpretation", attribute = "value", optional = true)
	public String timestampInterpretation;

	/** Compiled timestamp interpretation. */
	private ETimestampInterpretationFactory.ITimestampInterpretation compiledTimestampInterpretation;

	/**
	 * Prefix pattern, which is placed before all content files found in the archive.
	 */
	@ASolmeRioFieldParameter(parameter = "prefix-extraction", attribute = "pattern", optional = true)
	public String prefixExtractionPattern;

	/** Compiled pattern for prefix extraction. */
	private Pattern compiledPrefixExtractionPattern;

	/** Archive index. */
	@ASolmeRioFieldParameter(parameter = "artifactory-archive-content", attribute = "rw-index")
	public ArtifactoryArchiveIndex archiveIndex;

	/**
	 * When this is true, callers may skip paths whose extraction fails instead of stopping the
	 * import.
	 */
	@ASolmeRioFieldParameter(parameter = "ignore-extraction-failures", attribute = "value", optional = true)
	public boolean ignoreExtractionFailures;

	/** Account information. */
	private ExternalCredentials externalCredentials;

	/** Path suffix if only a part of the repository should be analyzed. */
	private String pathSuffix;

	/** Index for credentials. */
	private ExternalCredentialsIndex externalCredentialsIndex;

	private final List<String> nameSearchPatterns = new ArrayList<>();

	private final List<String> pathSearchPatterns = new ArrayList<>();

	/**
	 * Index for foreign commit tree.
	 */
	@ASolmeRioFieldParameter(parameter = FOREIGN_COMMIT_TREE_INDEX_NAME, attribute = "r-index")
	public CommitTreeIndex foreignCommitTreeIndex;

	/** Loaded tree for timestamp interpretation. */
	private ICommitTree loadedTree;

	/** Adds a search pattern used to find zip files. */
	@ASolmeRioParameter(name = "name-search-pattern", description = "Search pattern used for finding files.")
	public void addNameSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		// Empty values are dropped, so a blank entry in the comma or newline separated list adds
		// no pattern.
		if (!StringUtils.isEmpty(value)) {
			nameSearchPatterns.add(value);
		}
	}

	/** Adds a search pattern used to find zip files. */
	@ASolmeRioParameter(name = "path-search-pattern", description = "Search pattern used for finding files.")
	public void addPathSearchPattern(
			@ASolmeRioAttribute(name = "value", description = "The value") String value) {
		if (!StringUtils.isEmpty(value)) {
			pathSearchPatterns.add(value);
		}
	}

	/**
	 * Initializes the info object with references to other parts of the indexed data.
	 */
	/* package */ void completeInfo(ExternalCredentials externalCredentials, String pathSuffix,
			ExternalCredentialsIndex externalCredentialsIndex) {
		this.externalCredentials = externalCredentials;
		this.externalCredentialsIndex = externalCredentialsIndex;
		// Empty patterns become null, so the determine methods only need to test for null. This
		// must run before any of them is called.
		branchExtractionPattern = StringUtils.nullIfEmpty(branchExtractionPattern);
		timestampExtractionPattern = StringUtils.nullIfEmpty(timestampExtractionPattern);
		prefixExtractionPattern = StringUtils.nullIfEmpty(prefixExtractionPattern);

		if (StringUtils.isEmpty(pathSuffix)) {
			this.pathSuffix = null;
		} else {
			this.pathSuffix = pathSuffix;
		}
	}

	/** Returns the credentials to access the artifactory repository. */
	public ExternalCredentials getExternalCredentials() {
		return externalCredentials;
	}

	/** Returns whether a path suffix is set. */
	public boolean hasPathSuffix() {
		return pathSuffix != null;
	}

	/** Returns the path suffix. */
	public String getPathSuffix() {
		return pathSuffix;
	}

	/** Creates an artifactory client for this repository. */
	public SimpleArtifactoryClient createClient() {
		return new SimpleArtifactoryClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password);
	}

	/**
	 * Given a full path into the Artifactory repository, determines the branch name using {@link #branchExtractionPattern}. The
	 * provided path does not have to include the name of the repository itself, but the path suffix if one is specified.
	 */
	public Optional<String> determineBranchName(String fullName, String defaultBranchName) throws RepositoryException {
		// Without a branch pattern, every archive belongs to the default branch. A path that does
		// not match gives an empty result plus a warning, not an exception.
		if (branchExtractionPattern == null) {
			return Optional.of(defaultBranchName);
		}

		// The pattern is compiled on first use and cached. The instance is not synchronized.
		if (compiledBranchExtractionPattern == null) {
			compiledBranchExtractionPattern = compilePattern(branchExtractionPattern);
		}
		try {
			return Optional.of(extractFromPath(fullName, compiledBranchExtractionPattern));
		} catch (RepositoryException e) {
			LOGGER.warn(e.getMessage());
			return Optional.empty();
		}
	}

	private Pattern compiledBranchExtractionPattern;

	/**
	 * Given a full path into the Artifactory repository, determines the timestamp part (or revision) using
	 * {@link #timestampExtractionPattern}. The provided path does not have to include the name of the repository itself,
	 * but the path suffix if one is specified.
	 */
	public String determineTimestampPart(String fullName) throws RepositoryException {
		// A null result means no timestamp pattern is set; the creation date is then used, as the
		// descriptor's option text describes.
		if (timestampExtractionPattern == null) {
			return null;
		}

		if (compiledTimestampExtractionPattern == null) {
			compiledTimestampExtractionPattern = compilePattern(timestampExtractionPattern);
		}

		return extractFromPath(fullName, compiledTimestampExtractionPattern);
	}

	/** Given a full path into the Artifactory repository, determines the string to place before file in archives. */
	public String determineFilePrefix(String fullName) throws RepositoryException {
		// Without a prefix pattern the prefix is "", so extracted file names stay unchanged.
		if (prefixExtractionPattern == null) {
			return "";
		}

		if (compiledPrefixExtractionPattern == null) {
			compiledPrefixExtractionPattern = compilePattern(prefixExtractionPattern);
		}

		return extractFromPath(fullName, compiledPrefixExtractionPattern);
	}

	/**
	 * If the pattern has no group, the whole match is returned. If it has several, only group 1 is
	 * used. For example, "build-(\d+)" on "a/build-42/x.zip" gives "42".
	 */
	private static String extractFromPath(String fullName, Pattern pattern) throws RepositoryException {
		Matcher matcher = pattern.matcher(fullName);
		if (!matcher.find()) {
			throw new RepositoryException("Could not apply pattern " + pattern.pattern() + " to path " + fullName);
		}
		if (matcher.groupCount() < 1) {
			return matcher.group();
		}
		return matcher.group(1);
	}

	private static Pattern compilePattern(String pattern) throws RepositoryException {
		try {
			return Pattern.compile(pattern);
		} catch (PatternSyntaxException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns an interpretation of timestamps according to {@link #timestampInterpretation}. */
	public long getCachedTimestampInterpretation(String revision, String branchName) throws RepositoryException {
		// Interpretations are stored per revision in the archive index. A negative stored value
		// means the revision has no entry yet, so it is computed and written back.
		if (compiledTimestampInterpretation == null) {
			compiledTimestampInterpretation = compileTimestampInterpretation();
		}

		try {
			long timestamp = archiveIndex.getTimestampForRevision(revision);
			if (timestamp < 0) {
				timestamp = compiledTimestampInterpretation.interpretTimestamp(revision, branchName);
				archiveIndex.setTimestampForRevision(revision, timestamp);
			}
			return timestamp;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Compiles a timestamp interpretation according to {@link #timestampInterpretation}. */
	private ETimestampInterpretationFactory.ITimestampInterpretation compileTimestampInterpretation()
			throws RepositoryException {
		// With no timestamp pattern, the revision is expected to be a number and is parsed
		// directly. A non-numeric value throws NumberFormatException, not RepositoryException.
		if (timestampExtractionPattern == null) {
			// just use original value
			return (value, branch) -> Long.parseLong(value);
		}

		try {
			// The foreign tree is loaded at most once per instance and shared by later
			// interpretations.
			if (loadedTree == null) {
				loadedTree = foreignCommitTreeIndex.loadTree();
			}
			return ETimestampInterpretationFactory.createFromDescriptor(timestampInterpretation,
					externalCredentialsIndex, loadedTree);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Returns the name search patterns. */
	public List<String> getNameSearchPatterns() {
		return nameSearchPatterns;
	}

	/** Returns the path search patterns. */
	public List<String> getPathSearchPatterns() {
		return pathSearchPatterns;
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		// Only an interpretation that was actually built is closed.
		if (compiledTimestampInterpretation != null) {
			compiledTimestampInterpretation.close();
		}
	}
}
