package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;
import com.melnevo.index.repository.artifact_store.GlobalArchiveContentIndexBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds relevant information for a single artifactory repository.
 */
public class ArtifactoryRepositoryInfo extends ArtifactStoreRepositoryInfoBase {

	/** The name of the parameter within the step that determines the public context path. */
	public static final String PUBLIC_CONTEXT_PATH_PARAMETER = "public-context-path";

	/** The name of the parameter within the step that determines the name search pattern. */
	public static final String NAME_SEARCH_PATTERN_PARAMETER = "name-search-pattern";

	/** The name of the parameter within the step that determines the path search pattern. */
	public static final String PATH_SEARCH_PATTERN_PARAMETER = "path-search-pattern";

	/** The name of the parameter within the step that determines the zip exclude pattern. */
	public static final String ZIP_EXCLUDE_PATTERN_PARAMETER = "zip-exclude-pattern";

	/** The name of the parameter within the step that determines the full scan interval. */
	public static final String FULL_SCAN_INTERVAL_PARAMETER = "full-scan-interval";

	/**
	 * The name of the repository.
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	/**
	 * The public context path.
	 */
	@StepParameter(value = PUBLIC_CONTEXT_PATH_PARAMETER, optional = true)
	private String publicContextPath;

	/**
	 * The public context path.
	 */
	public String getPublicContextPath() {
		return publicContextPath;
	}

	/**
	 * Set the public context path.
	 */
	public void setPublicContextPath(String publicContextPath) {
		this.publicContextPath = publicContextPath;
	}

	/**
	 * The patterns for the file names.
	 */
	@StepParameter(value = NAME_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> nameSearchPatterns = new ArrayList<>();

	/**
	 * The patterns for the paths where the artifacts are located.
	 */
	@StepParameter(value = PATH_SEARCH_PATTERN_PARAMETER, optional = true)
	private final List<String> pathSearchPatterns = new ArrayList<>();

	/**
	 * The patterns for excluding archives.
	 */
	@StepParameter(value = ZIP_EXCLUDE_PATTERN_PARAMETER, optional = true)
	private final List<String> zipExcludePatterns = new ArrayList<>();

	/** The interval in seconds between two full scans. -1 deactivates periodic full scans. */
	@StepParameter(value = FULL_SCAN_INTERVAL_PARAMETER, optional = true)
	private long fullScanInterval;

	/**
	 * The archive index of this repository.
	 */
	// The name of this index is dynamic. It depends on the name of the connector.
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = ArtifactoryArchiveIndex.BASE_NAME)
	protected ArtifactoryArchiveIndex artifactoryArchiveIndex;

	/**
	 * The global archive content index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private ArtifactoryGlobalArchiveContentIndex artifactoryGlobalArchiveContentIndex;

	/**
	 * Name is renamed per connector by the descriptor to
	 * "<identifier>-artifactory-commit-resolution-cache".
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "artifactory-commit-resolution-cache")
	protected ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex;

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return artifactoryCommitResolutionCacheIndex;
	}

	/** Sets the archive index. */
	private void setArtifactoryArchiveIndex(ArtifactoryArchiveIndex artifactoryArchiveIndex) {
		this.artifactoryArchiveIndex = artifactoryArchiveIndex;
	}

	/** Sets the commit resolution cache index. */
	private void setArtifactoryCommitResolutionCacheIndex(
			ArtifactoryCommitResolutionCacheIndex artifactoryCommitResolutionCacheIndex) {
		this.artifactoryCommitResolutionCacheIndex = artifactoryCommitResolutionCacheIndex;
	}

	@Override
	protected ArchiveIndexBase getArchiveIndex() {
		return artifactoryArchiveIndex;
	}

	@Override
	protected GlobalArchiveContentIndexBase getGlobalArchiveContentIndex() {
		return artifactoryGlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	public List<String> getExcludePatterns() {
		return zipExcludePatterns;
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		repositoryName = connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.REPOSITORY_OPTION);
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		String nameSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.NAME_SEARCH_PATTERN_OPTION));
		String pathSearchPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.PATH_SEARCH_PATTERN_OPTION));
		String zipExcludePattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(ArtifactoryRepositoryConnectorDescriptor.ZIP_EXCLUDE_PATTERN_OPTION));

		// Splitting on commas and newlines can yield empty entries, e.g. "a,,b" gives ["a", "",
		// "b"]; the getters drop them. Calls append, so repeated calls accumulate patterns.
		nameSearchPatterns.addAll(Arrays.asList(nameSearchPattern.split("[,\\n]")));
		pathSearchPatterns.addAll(Arrays.asList(pathSearchPattern.split("[,\\n]")));
		zipExcludePatterns.addAll(Arrays.asList(zipExcludePattern.split("[,\\n]")));
	}

	@Override
	public void initializeInMemoryIndexes() {
		// In-memory stores keep the indexes out of persistent storage, so nothing written through
		// them survives the instance.
		setArtifactoryArchiveIndex(new ArtifactoryArchiveIndex(new InMemoryStore()));
		setArtifactoryCommitResolutionCacheIndex(new ArtifactoryCommitResolutionCacheIndex(new InMemoryStore()));
	}

	public List<String> getNameSearchPatterns() {
		// Empty patterns are removed so the AQL query never contains a match on an empty name.
		return CollectionUtils.filter(nameSearchPatterns, pattern -> !StringUtils.isEmpty(pattern));
	}

	public List<String> getPathSearchPatterns() {
		return CollectionUtils.filter(pathSearchPatterns, pattern -> !StringUtils.isEmpty(pattern));
	}

	public long getFullScanInterval() {
		return fullScanInterval;
	}
}
