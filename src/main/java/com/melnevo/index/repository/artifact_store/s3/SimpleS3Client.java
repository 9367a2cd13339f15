/*
 * Talks to an S3-compatible store for the artifact-store connector. Each operation builds a fresh
 * AmazonS3 client with path-style access, the configured base URL as endpoint, and a region
 * guessed from that URL. Credentials come from a credentials process if one is given, otherwise
 * from username and password. Object listing pages through every configured key prefix. findItems
 * turns the listed objects into items filtered by include patterns, fetchBranches extracts branch
 * names with a regex, and forEachEntryInArchive streams one object's archive entries.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.ProcessCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.configuration.ConfigurationException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.core.step.IProfilingMonitor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class SimpleS3Client extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	/**
	 * When non-null, this replaces username and password for every client this instance builds.
	 */
	private final @Nullable CredentialsProcess credentialsProcess;

	public SimpleS3Client(String baseUrl, String username, String password, @Nullable CredentialsProcess credentialsProcess) {
		super(baseUrl, username, password);
		this.credentialsProcess = credentialsProcess;
	}

	/* package */ AmazonS3 createAmazonS3Client() {
		// Path-style access puts the bucket in the URL path rather than the host name, which keeps
		// the endpoint URL usable as given.
		return AmazonS3Client.builder()
				.withCredentials(createCredentialsProvider())
				.withPathStyleAccessEnabled(true)
				.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(getBaseUrl(), extractRegionFromUrl().getName()))
				.build();
	}

	private @NonNull AWSCredentialsProvider createCredentialsProvider() {
		if (credentialsProcess != null) {
			return ProcessCredentialsProvider.builder()
					.withCommand(credentialsProcess.createCommand())
					.build();
		}
		return new AWSStaticCredentialsProvider(new BasicAWSCredentials(getUsername(), getPassword()));
	}

	@Override
	public void forEachEntryInArchive(String bucketName,
			String fullPath,
			CollectionUtils.BiConsumerWithTwoExceptions<ArchiveInputStream, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {

		try {
			// The object's content stream goes to the base class's archive iteration; IOException
			// is rethrown as RepositoryException.
			forEachEntryInArchiveStream(fullPath, createAmazonS3Client().getObject(bucketName, fullPath).getObjectContent(),
					consumer);
		} catch (IOException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, IProfilingMonitor profilingMonitor) {
		// Drops the empty patterns that come from splitting an empty or trailing-comma option.
		List<String> includedKeyPatterns = CollectionUtils.filter(info.getIncludedKeyPatterns(), keyPattern -> !keyPattern.isEmpty());
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);

		List<ItemData> result = new ArrayList<>();
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			// Last-modified time is stored as an ISO-8601 instant string.
			String lastModifiedDate = objectSummary.getLastModified().toInstant().toString();
			String fullObjectPath = objectSummary.getKey();
			// The key is split into a folder part and its last "/" segment, and the last segment
			// is used as the item name.
			String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
			String itemName = StringUtils.getLastPart(fullObjectPath, "/");
			result.add(new ItemData(itemPath, itemName, lastModifiedDate));
		}

		// With no non-empty include pattern, every listed object is kept.
		if (!includedKeyPatterns.isEmpty()) {
			List<Pattern> compiledNameSearchPatterns = CollectionUtils.map(
					includedKeyPatterns,
					keyPattern -> AntPatternUtils.convertPattern(keyPattern, false)
			);

			// Keep items whose name matches at least one of the included patterns
			result = CollectionUtils.filter(result,
					item -> compiledNameSearchPatterns.stream().anyMatch(pattern -> pattern.matcher(item.name).matches()));
		}

		return new ItemQueryResultData(result);
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The pattern is matched against the whole "bucket/key" path, and group 1 is taken as the
		// branch. For example, "b/([^/]+)/.*" on key "release/app.zip" in bucket "b" gives
		// "release".
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());
		Set<String> uniqueBranches = new HashSet<>();

		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);
		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			String fullPath = UniformPathUtils.concatenate(
					info.getRepositoryOrBucketName(),
					objectSummary.getKey()
			);
			Matcher matcher = compiledBranchExtractionPattern.matcher(fullPath);
			// The groupCount check avoids an exception when the pattern has no group; paths that
			// do not match the whole pattern are skipped, and the set removes duplicates.
			if (matcher.matches() && matcher.groupCount() > 0) {
				uniqueBranches.add(matcher.group(1));
			}
		}

		return uniqueBranches;
	}

	private List<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info) {
		List<String> keyPrefixes = info.getKeyPrefixes();
		// An empty prefix list becomes a single empty prefix, which lists the whole bucket.
		if (keyPrefixes.isEmpty()) {
			keyPrefixes = List.of("");
		}

		AmazonS3 client = createAmazonS3Client();
		// One client serves all prefixes, and the results are concatenated in prefix order.
		return keyPrefixes
				.stream()
				.flatMap(prefix -> getAllObjectSummaries(info, client, prefix.trim()).stream())
				.collect(Collectors.toList());
	}

	private static List<S3ObjectSummary> getAllObjectSummaries(S3RepositoryInfo info, AmazonS3 client, String prefix) {
		ListObjectsV2Request request = new ListObjectsV2Request()
				.withBucketName(info.getRepositoryOrBucketName())
				.withPrefix(prefix.trim());

		ListObjectsV2Result response = client.listObjectsV2(request);
		List<S3ObjectSummary> summaries = new ArrayList<>(response.getObjectSummaries());

		// Each listing call returns one page; the loop reuses the request with the next
		// continuation token until the response is no longer truncated.
		while (response.isTruncated()) {
			response = client.listObjectsV2(request.withContinuationToken(response.getNextContinuationToken()));
			summaries.addAll(response.getObjectSummaries());
		}
		return summaries;
	}

	private Region extractRegionFromUrl() {
		String url = getBaseUrl();
		// Returns the first region, in enum order, whose name appears anywhere in the URL,
		// ignoring case.
		for (Regions region : Regions.values()) {
			if (StringUtils.containsIgnoreCase(url, region.getName())) {
				return Region.getRegion(region);
			}
		}

		// If no region name is in the URL, this uses the region the process runs in, which is null
		// outside EC2, and otherwise the SDK's default region.
		return Optional.ofNullable(Regions.getCurrentRegion()).orElse(Region.getRegion(Regions.DEFAULT_REGION));
	}

	/**
	 * Checks whether the configured credentials are valid.
	 */
	/* package */ void validateCredentials() throws ConfigurationException {
		try {
			// For a process provider, refresh runs the command, and failures surface as
			// IllegalStateException. For static credentials refresh does nothing, so bad keys only
			// show up at the listing call in checkConnection.
			createCredentialsProvider().refresh();
		} catch (IllegalStateException e) {
			throw new ConfigurationException(String.format("Failed to validate S3 credentials: %s", e.getMessage()), e);
		}
	}
}
