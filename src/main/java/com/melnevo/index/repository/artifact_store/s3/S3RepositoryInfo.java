/*
 * Holds the runtime settings of an S3 repository, bound from the step parameters that
 * S3RepositoryConnectorDescriptor writes. It can also read them straight from a
 * ConnectorConfiguration through the descriptor's option names. The archive and cache indexes are
 * injected by name or replaced by in-memory stores. completeInfo resolves the credentials process
 * from the server option index after the base class finishes. SimpleS3Client reads the prefixes,
 * include patterns, bucket and credentials process from here.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreCommitResolutionCacheIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryInfoBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.string.StringUtils;

public class S3RepositoryInfo extends ArtifactStoreRepositoryInfoBase {
	/**
	 * These keys must match the ones the descriptor passes to addBlockParameter, or the fields
	 * below stay unbound.
	 */
	protected static final String BUCKET_NAME = "bucket-name";
	protected static final String KEY_PREFIX_PARAMETER = "key-prefix";
	protected static final String INCLUDED_KEY_PATTERN_PARAMETER = "key-include-pattern";
	protected static final String EXCLUDED_KEY_PATTERN_PARAMETER = "key-exclude-pattern";
	/* package */ static final String USE_CREDENTIALS_PROCESS_PARAMETER = "use-credentials-process";

	@StepParameter(BUCKET_NAME)
	private String bucketName;

	@StepParameter(USE_CREDENTIALS_PROCESS_PARAMETER)
	private boolean useCredentialsProcess;

	/**
	 * The optional lists start empty and are final: binding and setIncludeAndExcludePatterns
	 * append to them rather than replacing them.
	 */
	@StepParameter(value = KEY_PREFIX_PARAMETER, optional = true)
	private final List<String> keyPrefixes = new ArrayList<>();

	@StepParameter(value = INCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> includedKeyPatterns = new ArrayList<>();

	@StepParameter(value = EXCLUDED_KEY_PATTERN_PARAMETER, optional = true)
	private final List<String> excludedKeyPatterns = new ArrayList<>();

	/**
	 * The generic index names here are renamed per repository by the descriptor's
	 * renameArchiveIndex.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "s3-archive-content")
	protected S3ArchiveIndex s3ArchiveIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "s3-commit-resolution-cache")
	protected S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex;

	@GlobalIndexAccess(value = EIndexAccessMode.READ_WRITE)
	private S3GlobalArchiveContentIndex s3GlobalArchiveContentIndex;

	@GlobalIndexAccess(value = EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * Null until completeInfo runs with useCredentialsProcess set and a process configured in
	 * serverOptionIndex.
	 */
	private CredentialsProcess credentialsProcess = null;

	@Override
	public void initializeInMemoryIndexes() {
		// Replaces the injected indexes with in-memory stores, so nothing written to them is
		// persisted.
		setS3ArchiveIndex(new S3ArchiveIndex(new InMemoryStore()));
		setS3CommitResolutionCacheIndex(new S3CommitResolutionCacheIndex(new InMemoryStore()));
	}

	@Override
	protected ArtifactStoreCommitResolutionCacheIndexBase getArtifactStoreCommitResolutionCacheIndex() {
		return s3CommitResolutionCacheIndex;
	}

	@Override
	protected ArchiveIndexBase getArchiveIndex() {
		return s3ArchiveIndex;
	}

	@Override
	public S3GlobalArchiveContentIndex getGlobalArchiveContentIndex() {
		return s3GlobalArchiveContentIndex;
	}

	@Override
	public String getRepositoryOrBucketName() {
		return bucketName;
	}

	@Override
	public List<String> getExcludePatterns() {
		return excludedKeyPatterns;
	}

	@Override
	public void setRepositoryOrBucketName(ConnectorConfiguration connectorConfiguration) {
		bucketName = connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.BUCKET_OPTION);
	}

	@Override
	public void setIncludeAndExcludePatterns(ConnectorConfiguration connectorConfiguration) {
		// emptyIfNull lets the split below run even when an option is missing.
		String includedKeysPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.INCLUDED_KEYS_PATTERN_OPTION));
		String excludedKeysPattern = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.EXCLUDED_KEYS_PATTERN_OPTION));
		String includedKeyPrefixes = StringUtils
				.emptyIfNull(connectorConfiguration.getOptionValue(S3RepositoryConnectorDescriptor.KEY_PREFIXES_OPTION));

		// Values are split on commas or newlines without trimming, so "*.zip, *.jar" gives "*.zip"
		// and " *.jar". An empty value gives one empty string; SimpleS3Client drops empty include
		// patterns and treats an empty prefix as the whole bucket. Items are appended to what the
		// lists already hold.
		this.includedKeyPatterns.addAll(Arrays.asList(includedKeysPattern.split("[,\\n]")));
		this.excludedKeyPatterns.addAll(Arrays.asList(excludedKeysPattern.split("[,\\n]")));
		this.keyPrefixes.addAll(Arrays.asList(includedKeyPrefixes.split("[,\\n]")));
	}

	private void setS3ArchiveIndex(S3ArchiveIndex s3ArchiveIndex) {
		this.s3ArchiveIndex = s3ArchiveIndex;
	}

	private void setS3CommitResolutionCacheIndex(S3CommitResolutionCacheIndex s3CommitResolutionCacheIndex) {
		this.s3CommitResolutionCacheIndex = s3CommitResolutionCacheIndex;
	}

	public List<String> getIncludedKeyPatterns() {
		return includedKeyPatterns;
	}

	public List<String> getKeyPrefixes() {
		return keyPrefixes;
	}

	public void setUseCredentialsProcess(ConnectorConfiguration config) {
		// parseBoolean gives false for null or any text other than "true", ignoring case.
		useCredentialsProcess = Boolean.parseBoolean(config.getOptionValue(S3RepositoryConnectorDescriptor.USE_CREDENTIALS_PROCESS_OPTION));
	}

	@Override
	public void completeInfo(ExternalCredentials externalCredentials, String pathSuffix, ExternalCredentialsIndex externalCredentialsIndex)
			throws StorageException {
		// The base class completes first; serverOptionIndex must already be injected for the
		// lookup when the flag is set.
		super.completeInfo(externalCredentials, pathSuffix, externalCredentialsIndex);

		if (useCredentialsProcess) {
			credentialsProcess = CredentialsProcess
					.retrieve(serverOptionIndex)
					.orElse(null);
		}
	}

	/**
	 * Empty when the flag is off or no process is configured; SimpleS3Client then uses static
	 * credentials.
	 */
	public Optional<CredentialsProcess> getCredentialsProcess() {
		return Optional.ofNullable(credentialsProcess);
	}
}
