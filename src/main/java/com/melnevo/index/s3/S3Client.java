/*
 * Adapts the AWS SDK v1 AmazonS3 client to IS3Client. Each operation fetches the client from a
 * supplier, makes one or more SDK calls and rethrows SdkBaseException as S3Exception tagged with
 * the bucket. The request timeout, the thread count and the thread pool are static, set once from
 * system properties and shared by all instances. Full listings page through ListObjectsV2 with
 * continuation tokens. The variant seeded with previously known paths cuts the key space into
 * ranges, lists each range on the pool and merges the results sorted by key.
 */
package com.melnevo.index.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.SdkBaseException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Wraps common operations of the AWS Java SDK. */
class S3Client implements IS3Client {

	/** The maximum number of keys to return in a single request to S3. */
	private static final int MAX_KEYS_PER_BATCH = 1000;

	/** Timeout for a single request to S3. */
	private static final int REQUEST_TIMEOUT_MILLISECONDS;

	/** Number of parallel threads to use for listing objects via the full list API for large repositories. */
	private static final int THREAD_POOL_SIZE;

	/**
	 * Core and maximum size are equal and keep-alive is zero, so the pool grows to at most
	 * THREAD_POOL_SIZE threads and keeps them.
	 */
	private static final ThreadPoolExecutor THREAD_POOL;

	static {
		// Suppresses the deprecation announcement of the AWS SDK v1.
		System.setProperty("aws.java.v1.disableDeprecationAnnouncement", Boolean.TRUE.toString());

		// Defaults to 60 s, i.e. 60000 ms. Math.toIntExact throws if the configured seconds
		// overflow an int once converted to milliseconds. The value is used both as the socket
		// timeout and as the per-request SDK timeout of listings.
		REQUEST_TIMEOUT_MILLISECONDS = Math.toIntExact(Duration.ofSeconds(
				MelnevoSystemProperties.S3_REQUEST_TIMEOUT_SECONDS.getValue().orElse(60)).toMillis());

		THREAD_POOL_SIZE = MelnevoSystemProperties.S3_THREAD_POOL_SIZE.getValue().orElse(40);
		// The SynchronousQueue holds no waiting tasks, so each submission either gets an idle
		// thread or falls to the caller-runs policy, which also throttles the submitting loop.
		THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
				new SynchronousQueue<>(),
				// When all threads are busy, the submitting thread runs the task itself.
				new ThreadPoolExecutor.CallerRunsPolicy());
	}

	/** Lazily creates and caches the underlying S3 client. */
	private final Supplier<AmazonS3> s3ClientSupplier;

	/** The S3 credentials that can be refreshed. */
	private final @Nullable AWSCredentialsProvider credentialsProvider;

	/**
	 * Initializes an {@link S3Client} that connects to the given `baseUri` and is configured to optionally use the
	 * provided `credentials`.
	 */
	public S3Client(String baseUri, @Nullable AWSCredentialsProvider credentialsProvider) {
		this.credentialsProvider = credentialsProvider;
		// Only build() is deferred: the client configuration and the region taken from baseUri are
		// computed now. The AmazonS3 instance is created on the first get() and reused afterwards.
		this.s3ClientSupplier = Suppliers.memoize(
				AmazonS3Client.builder()
						.withCredentials(credentialsProvider)
						.withClientConfiguration(createClientConfiguration())
						.withPathStyleAccessEnabled(true)
						.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(baseUri,
								S3RegionUtils.extractRegionFromBaseUri(baseUri)))::build);
	}

	/** Constructor that allows injecting an own {@link AmazonS3} implementation. */
	public S3Client(Supplier<AmazonS3> s3ClientSupplier, @Nullable AWSCredentialsProvider credentialsProvider) {
		// The supplier is used as given, so whether the client is cached depends on the caller.
		this.s3ClientSupplier = s3ClientSupplier;
		this.credentialsProvider = credentialsProvider;
	}

	@NonNull
	private static ClientConfiguration createClientConfiguration() {
		ClientConfiguration clientConfiguration = new ClientConfiguration();
		clientConfiguration.setSocketTimeout(REQUEST_TIMEOUT_MILLISECONDS);
		return clientConfiguration;
	}

	@Override
	public InputStream getObjectContent(String bucketName, String fullPath) throws S3Exception {
		try {
			// The caller takes over the SDK's object stream and has to close it to release the
			// underlying HTTP connection.
			return s3ClientSupplier.get().getObject(bucketName, fullPath).getObjectContent();
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public void writeObjectToFile(String bucketName, String fullPath, File targetFile) throws S3Exception {
		try {
			s3ClientSupplier.get().getObject(new GetObjectRequest(bucketName, fullPath), targetFile);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public S3ObjectMetadata getObjectMetadata(String bucketName, String fullPath) throws S3Exception {
		try {
			return new S3ObjectMetadata(s3ClientSupplier.get().getObjectMetadata(bucketName, fullPath));
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public void putObject(String bucketName, String fullPath, InputStream content, S3ObjectMetadata metadata)
			throws S3Exception {
		try {
			s3ClientSupplier.get().putObject(bucketName, fullPath, content, metadata.metadata());
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public void putObject(String bucketName, String fullPath, String content) throws S3Exception {
		try {
			s3ClientSupplier.get().putObject(bucketName, fullPath, content);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public void deleteObject(String bucketName, String fullPath) throws S3Exception {
		try {
			s3ClientSupplier.get().deleteObject(bucketName, fullPath);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucketName);
		}
	}

	@Override
	public List<S3ObjectSummary> getAllObjectSummaries(String bucket, String path) throws S3Exception {
		try {
			// The prefix is trimmed of surrounding whitespace, and each page holds at most 1000
			// keys.
			ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket)
					.withPrefix(path.trim())
					.withMaxKeys(MAX_KEYS_PER_BATCH)
					.withSdkRequestTimeout(REQUEST_TIMEOUT_MILLISECONDS);

			ListObjectsV2Result response = s3ClientSupplier.get().listObjectsV2(request);
			List<com.amazonaws.services.s3.model.S3ObjectSummary> summaries = new ArrayList<>(
					response.getObjectSummaries());

			// The same request object is reused and only its continuation token advances. For
			// example, 2500 objects take three calls returning 1000, 1000 and 500 keys.
			while (response.isTruncated()) {
				response = s3ClientSupplier.get()
						.listObjectsV2(request.withContinuationToken(response.getNextContinuationToken()));
				summaries.addAll(response.getObjectSummaries());
			}
			return CollectionUtils.map(summaries, S3ObjectSummary::createFromAwsObject);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public List<S3ObjectSummary> getAllObjectSummariesOptimizedByKnownPaths(String bucket, String prefix,
																			SimpleArtifactStoreClientBase.ItemQueryResultData previouslyKnownPaths)
			throws S3Exception {
		// Chunk size is the number of known paths divided by the pool size, but at least 1000.
		// With 40 threads, 5000 paths give max(125, 1000) = 1000, so five chunks, while 100000
		// paths give 2500 per chunk and 40 chunks. Sorting first makes each chunk a contiguous key
		// range.
		List<List<String>> keyChunks = Lists.partition(previouslyKnownPaths.results.stream()
						.map(SimpleArtifactStoreClientBase.ItemData::getFullPath)
						.sorted()
						.toList(),
				// Use a minimum number of paths per chunk so that few known paths do not cause many small requests.
				Math.max(previouslyKnownPaths.results.size() / THREAD_POOL_SIZE, MAX_KEYS_PER_BATCH));

		// With no previously known paths there are no chunks and no ranges, so no request is sent
		// and the result is empty.
		List<Pair<String, String>> chunkStartEndKeyPairs = createStartAndEndKeyPairsForEachChunk(keyChunks);

		List<Future<List<S3ObjectSummary>>> futures = new ArrayList<>();
		for (Pair<String, String> chunkStartAndEndPair : chunkStartEndKeyPairs) {
			// Because of the caller-runs policy, this loop may itself list a range when every pool
			// thread is busy, which delays later submissions.
			futures.add(THREAD_POOL.submit(() -> getS3ObjectSummariesForKeyChunk(bucket, prefix, chunkStartAndEndPair)));
		}

		// Blocks until every range is listed and fails as a whole if any range fails.
		return waitForAndCollectObjectSummaries(futures);
	}

	/**
	 * Creates a list of start and end key pairs for each chunk of keys. It uses the start key exclusively and the end
	 * key inclusively.
	 */
	private static @NonNull List<Pair<String, String>> createStartAndEndKeyPairsForEachChunk(List<List<String>> keyChunks) {
		if (keyChunks.isEmpty()) {
			return Collections.emptyList();
		}
		List<Pair<String, String>> chunkStartEndKeyPairs = new ArrayList<>();
		// Range boundaries are the first keys of the chunks. For chunks starting at f0, f1 and f2
		// the ranges are (null, f0), (f0, f1), (f1, f2) and (f2, null), one more than the number
		// of chunks, so keys before f0 and after the last chunk start are listed too.
		chunkStartEndKeyPairs.add(new Pair<>(null, keyChunks.getFirst().getFirst()));
		for (int i = 0; i < keyChunks.size() - 1; i++) {
			chunkStartEndKeyPairs.add(new Pair<>(keyChunks.get(i).getFirst(), keyChunks.get(i + 1).getFirst()));
		}
		chunkStartEndKeyPairs.add(new Pair<>(keyChunks.getLast().getFirst(), null));
		return chunkStartEndKeyPairs;
	}

	private static @NonNull List<S3ObjectSummary> waitForAndCollectObjectSummaries(List<Future<List<S3ObjectSummary>>> futures)
			throws S3Exception {
		List<S3ObjectSummary> allObjectSummaries = new ArrayList<>();
		for (Future<List<S3ObjectSummary>> future : futures) {
			try {
				List<S3ObjectSummary> result = future.get();
				allObjectSummaries.addAll(result);
			} catch (InterruptedException | ExecutionException e) {
				// An S3Exception thrown inside a task arrives here wrapped in the
				// ExecutionException.
				throw new S3Exception("Failed to list objects", e);
			}
		}

		// A range's final page can run past its end key into the next range, so neighbouring
		// ranges may return the same objects. Sorting by key and then distinct() collapse equal
		// entries into one ordered list.
		return allObjectSummaries.stream()
				.sorted(Comparator.comparing(S3ObjectSummary::key))
				.distinct()
				.toList();
	}

	private @NonNull List<S3ObjectSummary> getS3ObjectSummariesForKeyChunk(String bucket, String prefix,
																		   Pair<String, String> startEndKeyPair)
			throws S3Exception {
		try {
			// A null start key, used for the first range, lists from the beginning of the prefix.
			// Otherwise listing starts after the given key and excludes it.
			ListObjectsV2Request request = new ListObjectsV2Request().withBucketName(bucket)
					.withStartAfter(startEndKeyPair.getFirst())
					.withPrefix(prefix.trim())
					.withMaxKeys(MAX_KEYS_PER_BATCH)
					.withSdkRequestTimeout(REQUEST_TIMEOUT_MILLISECONDS);

			ListObjectsV2Result response = s3ClientSupplier.get().listObjectsV2(request);
			List<com.amazonaws.services.s3.model.S3ObjectSummary> summaries = new ArrayList<>(
					response.getObjectSummaries());

			// Paging stops once the last fetched key reaches the end key, so the final page can
			// reach beyond the range. A null end key pages to the end of the listing.
			while (response.isTruncated() &&
					// continue until the listing has reached the end key of this chunk
					(startEndKeyPair.getSecond() == null ||
							summaries.getLast().getKey().compareTo(startEndKeyPair.getSecond()) < 0)) {
				response = s3ClientSupplier.get()
						.listObjectsV2(request.withContinuationToken(response.getNextContinuationToken()));
				summaries.addAll(response.getObjectSummaries());
			}
			return CollectionUtils.map(summaries, S3ObjectSummary::createFromAwsObject);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public void validateCredentials() throws S3Exception {
		try {
			// Without a credentials provider nothing is checked and the call returns normally.
			if (credentialsProvider != null) {
				credentialsProvider.refresh();
			}
		} catch (IllegalStateException e) {
			throw new S3Exception(String.format("Failed to validate S3 credentials: %s", e.getMessage()), e);
		}
	}

	@Override
	public List<S3ObjectSummary> listObjects(String bucket, String keyPrefix) throws S3Exception {
		try {
			// This is a single ListObjectsV2 call without continuation, so only the first page is
			// returned, at most 1000 keys by S3's default.
			return CollectionUtils.map(s3ClientSupplier.get().listObjectsV2(bucket, keyPrefix).getObjectSummaries(), S3ObjectSummary::createFromAwsObject);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public void validateRead(String bucket, String keyPrefix) throws S3Exception {
		try {
			// Lists at most one key and discards the result: success shows the prefix is readable,
			// and any SDK error becomes an S3Exception.
			s3ClientSupplier.get().listObjects(
					new ListObjectsRequest()
							.withBucketName(bucket)
							.withPrefix(keyPrefix)
							.withMaxKeys(1));
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public OutputStream initiateMultipartUpload(String bucket, String key) throws S3Exception {
		try {
			// Only SDK errors raised while initiating the upload are translated here.
			return S3MultiPartOutputStream.init(s3ClientSupplier.get(), bucket, key);
		} catch (SdkBaseException e) {
			throw new S3Exception(e, bucket);
		}
	}

	@Override
	public void deleteObjects(String containerId, Stream<String> keys) throws S3Exception {
		try {
			// The key stream is consumed here, and all keys go into a single DeleteObjects
			// request.
			s3ClientSupplier.get().deleteObjects(
					new DeleteObjectsRequest(containerId).withKeys(
							keys.map(DeleteObjectsRequest.KeyVersion::new).toList()
					));
		} catch (SdkBaseException e) {
			throw new S3Exception(e, containerId);
		}
	}
}
