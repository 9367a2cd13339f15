/*
 * Reads and writes archives in S3 buckets through one client and answers item queries with either
 * a full listing or per-key metadata lookups. findItems reads the archive index under its
 * incremental-scan lock: no queued keys or a set force flag leads to a full scan, otherwise only
 * the queued keys are queried. Both modes record the scan time and clear the force flag before
 * querying S3. A full scan replaces the cached results, while an incremental scan appends to them.
 * Keys an incremental scan misses are counted, dropped after too many misses, and trigger a
 * reschedule one minute later.
 */
package com.melnevo.index.repository.artifact_store.s3;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import com.melnevo.index.external.input.external_storage.IOutgoingExternalAnalysisArchive;
import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;
import com.melnevo.index.s3.CredentialsProcess;
import com.melnevo.index.s3.IS3Client;
import com.melnevo.index.s3.IS3ClientFactory;
import com.melnevo.index.s3.S3Exception;
import com.melnevo.index.s3.S3ObjectMetadata;
import com.melnevo.index.s3.S3ObjectSummary;
import com.melnevo.index.backup.s3.S3UriParser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.collections.CollectionUtils.BiConsumerWithTwoExceptions;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An artifact store implementation that works with Amazon S3 buckets.
 */
public class S3ArtifactStore extends SimpleArtifactStoreClientBase<S3RepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ZIP_MIME_TYPE = "application/zip";
	/**
	 * Keys whose stored miss count is above this value are removed from the incremental queue, so
	 * with 1 a key counted twice is dropped while a key counted once stays queued.
	 */
	private static final int MAX_ENTRY_MISS_COUNT = 1;
	/**
	 * Added to the current time to form the retry time requested when an incremental scan misses
	 * keys.
	 */
	private static final Duration RESCHEDULE_DELAY = Duration.ofMinutes(1);
	/**
	 * Every bucket operation in this class goes through this client, and subclasses can reach it
	 * as well.
	 */
	protected final IS3Client s3;

	protected S3ArtifactStore(IS3Client s3) {
		this.s3 = s3;
	}

	/**
	 * Creates the {@link S3ArtifactStore} using the credentials provided.
	 */
	public static @NonNull S3ArtifactStore createS3ArtifactStore(@NonNull IS3ClientFactory clientFactory,
																 @NonNull ExternalCredentials credentials, @Nullable CredentialsProcess credentialsProcess)
			throws ProjectConfigurationException {
		// A configured credentials process takes precedence, and then only the uri of credentials
		// is passed on; the username and password are not used.
		if (credentialsProcess != null) {
			// short-circuit if the credentials process is configured
			return new S3ArtifactStore(clientFactory.createWithCredentialsProcess(credentials.uri, credentialsProcess));
		}

		try {
			return new S3ArtifactStore(
					createClientWithCredentials(clientFactory, credentials.uri, credentials.username, credentials.password));
		} catch (URISyntaxException e) {
			// An unparsable credentials uri is reported as a configuration error rather than a
			// repository error.
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void forEachEntryInArchive(String bucketName, String fullPath,
									  BiConsumerWithTwoExceptions<ArchiveInputStream<?>, ArchiveEntry, IOException, StorageException> consumer)
			throws RepositoryException, StorageException {
		try {
			// The object content is passed with its key to forEachEntryInArchiveStream together
			// with consumer; I/O and S3 failures while fetching or reading it become
			// RepositoryException.
			forEachEntryInArchiveStream(fullPath, s3.getObjectContent(bucketName, fullPath), consumer);
		} catch (IOException | S3Exception e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public ItemQueryResultData findItems(S3RepositoryInfo info, int maxCacheAgeSeconds)
			throws RepositoryException, RescheduleRequestedException {
		try {
			// The queued keys and the force flag are read in two separate lock sections, each
			// through a method reference on the locked index.
			Set<String> keysToScan = readKeysToScan(info.getArchiveIndex());

			boolean forceFullScan = info.getArchiveIndex()
					.computeWithIncrementalScanLock(S3ArchiveIndex.LockedIncrementalScanIndex::isForceFullScan);

			// full scan
			if (keysToScan.isEmpty() || forceFullScan) {
				// Example: with no queued keys a full scan runs even when the flag is false; with
				// queued keys and the flag set, the full scan runs and the queued keys are not
				// looked at here.
				return findItemsFullScan(info, maxCacheAgeSeconds, forceFullScan);
			}

			// incremental scan
			return findItemsIncrementally(info, keysToScan);
		} catch (StorageException e) {
			// Storage failures from the archive index, including those raised inside the scan
			// helpers, are wrapped here, while RescheduleRequestedException passes through
			// unchanged.
			throw new RepositoryException("There was a problem accessing the storage system", e);
		}
	}

	private static Set<String> readKeysToScan(S3ArchiveIndex index) throws StorageException {
		return index.computeWithIncrementalScanLock(S3ArchiveIndex.LockedIncrementalScanIndex::getKeysToScanIncrementally);
	}

	private ItemQueryResultData findItemsFullScan(S3RepositoryInfo info, long maxCacheAgeSeconds, boolean forceFullScan)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting full scan for {}.", info::getTargetAsStringForLogging);

		// Without a recorded full scan the previous time falls back to the epoch, so the cache
		// window below has always run out.
		Instant previousLastScan = Instant.ofEpochMilli(info.getArchiveIndex().getLastFullScanTimestamp().orElse(0L));
		Instant now = Instant.now();
		Optional<ItemQueryResultData> oldResults = info.getArchiveIndex().getItemQueryResultData();

		// Example: with maxCacheAgeSeconds 300 and a last full scan 100 seconds ago, cached
		// results that exist are returned; at 400 seconds, when forced or with nothing cached, a
		// new listing runs.
		if (!forceFullScan && now.isBefore(previousLastScan.plus(Duration.ofSeconds(maxCacheAgeSeconds)))
				// Check that there is data to return. If there is none, Melnevo won't notice any change by
				// returning an empty/outdated list of items, so we rather do the full scan instead.
				&& oldResults.isPresent()) {
			LOGGER.info("Full scan was skipped; using cached results for {}.", info::getTargetAsStringForLogging);
			LOGGER.debug("Cached results: \n{}", () -> oldResults.get().stream().map(ItemData::toString).collect(Collectors.joining("\n")));
			return oldResults.get();
		} else {
			// The timestamp is written and the force flag cleared before listing, so both stay
			// updated even if the listing then fails or requests a reschedule.
			setLastScanTimestamp(now, info, true);

			// Cached results let the client narrow the listing by already known paths; without
			// them each prefix is listed in full, and a throttled request becomes a reschedule.
			List<ItemData> result = getAvailableObjectSummariesAndRescheduleIfNecessary(info, oldResults.orElse(null))
					.stream().map(S3ArtifactStore::createItemData).toList();
			// Include and exclude patterns are applied only after listing, so the count logged
			// below is of all listed objects, not of the filtered items.
			ItemQueryResultData itemData = ItemQueryResultData.forFullScanWithAllKeys(
					info.getKeyIncludeExcludePatterns().filterArtifacts(result));
			// The stored cache is replaced entirely by this scan's filtered items.
			info.getArchiveIndex().storeItemQueryResultData(itemData);
			LOGGER.info("Full scan completed. Found {} items for {}.", result::size, info::getTargetAsStringForLogging);
			LOGGER.debug("Items found: \n{}", () -> result.stream().map(ItemData::toString).collect(Collectors.joining("\n")));
			return itemData;
		}
	}

	/**
	 * The item path drops the last key segment and the item name is the part after the final
	 * slash; the last-modified time is rendered with Instant.toString, the same way
	 * retrieveKeyMetaData builds items.
	 */
	private static @NonNull ItemData createItemData(S3ObjectSummary objectSummary) {
		String lastModifiedDate = objectSummary.lastModified().toInstant().toString();
		String fullObjectPath = objectSummary.key();
		String itemPath = UniformPathUtils.removeLastSegments(fullObjectPath, 1);
		String itemName = StringUtils.getLastPart(fullObjectPath, "/");
		long contentSize = objectSummary.size();
		return new ItemData(itemPath, itemName, lastModifiedDate, contentSize);
	}

	/**
	 * Shared by both scan modes; besides storing the time it clears the force-full-scan flag, so
	 * one forced full scan satisfies the request.
	 */
	private static void setLastScanTimestamp(Instant newScanTimestamp, S3RepositoryInfo info, boolean isFullScan)
			throws RepositoryException {
		try {
			info.getArchiveIndex().setLastScanTimestamp(newScanTimestamp.toEpochMilli(), isFullScan);
			info.getArchiveIndex().runWithIncrementalScanLock(index -> index.setForceFullScan(false));
		} catch (StorageException e) {
			throw new RepositoryException("Couldn't update last scan timestamp.", e);
		}
	}

	private ItemQueryResultData findItemsIncrementally(S3RepositoryInfo info, Set<String> keysToScan)
			throws RepositoryException, StorageException, RescheduleRequestedException {
		LOGGER.info("Starting incremental scan with {} key(s) for {}: {}", keysToScan::size, info::getTargetAsStringForLogging,
				() -> CollectionUtils.sort(keysToScan));
		LOGGER.debug("Requested keys for incremental scan: \n{}", () -> String.join("\n", keysToScan));

		// The time is recorded and the force flag cleared before any key is queried.
		setLastScanTimestamp(DateTimeUtils.now(), info, false);

		// Each key is looked up on its own; lookups that fail or find nothing end up in
		// missedEntries instead of ending the scan.
		IncrementalScanResult scanResult = performIncrementalScan(keysToScan, info);

		// If any key was missed this throws, so handleFoundEntries is not reached on that run:
		// found keys stay queued and their items are not merged into the cache until a later run.
		storeMissedEntriesAndRescheduleIfNeeded(info.getArchiveIndex(), scanResult.missedEntries(), info);

		return handleFoundEntries(info, scanResult.foundEntries(), scanResult.data());
	}

	private static void storeMissedEntriesAndRescheduleIfNeeded(S3ArchiveIndex archiveIndex, Set<String> missedEntries, S3RepositoryInfo info) throws StorageException, RescheduleRequestedException {
		// Counting the misses and dropping keys that were missed too often keeps keys that are never found
		// from causing endless rescheduling.
		archiveIndex.runWithIncrementalScanLock(
				lockedIndex -> incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(
						missedEntries, lockedIndex, info));

		// Runs after the counts are stored, so the misses persist even though the exception ends
		// the scan.
		rescheduleIfMissingEntriesArePresent(missedEntries, info);
	}

	private static void incrementMissedEntriesAndDiscardEntriesWithTooManyMisses(Set<String> missedEntries, S3ArchiveIndex.LockedIncrementalScanIndex lockedIndex, S3RepositoryInfo info) throws StorageException {
		LOGGER.info("Missed {} entries for {}: \n{}", missedEntries::size, info::getTargetAsStringForLogging,
				() -> String.join("\n", missedEntries));

		// Counts are raised before the removal check, so the current miss already takes part in
		// the comparison with MAX_ENTRY_MISS_COUNT.
		lockedIndex.incrementAndStoreMissedCounts(missedEntries);

		// remove those that were missed too often
		removeEntriesWithTooManyMisses(lockedIndex, info);
	}

	private static void rescheduleIfMissingEntriesArePresent(Set<String> missedEntries, S3RepositoryInfo info) throws RescheduleRequestedException {
		// if we missed entries, we reschedule
		if (!missedEntries.isEmpty()) {
			LOGGER.warn("Found {} entries that were missed in {}. Rescheduling after {} second(s).", missedEntries::size,
					info::getTargetAsStringForLogging, RESCHEDULE_DELAY::toSeconds);
			// The requested retry time is one minute from now.
			throw new RescheduleRequestedException(DateTimeUtils.now().plus(RESCHEDULE_DELAY));
		}
	}

	/**
	 * Found keys are dequeued, the found items are filtered by the include and exclude patterns,
	 * and the filtered items are appended to the cached full result, which is then stored again.
	 */
	private static ItemQueryResultData handleFoundEntries(S3RepositoryInfo info, Set<String> foundEntries, List<ItemData> foundData) throws StorageException {
		// the keys that have been found this time around no longer need to be scanned
		info.getArchiveIndex()
				.runWithIncrementalScanLock(archiveIndex -> archiveIndex.removeKeysToScanIncrementally(foundEntries));

		ItemQueryResultData itemData = ItemQueryResultData
				.forIncrementalAdditiveScanWithAddedKeys(info.getKeyIncludeExcludePatterns().filterArtifacts(foundData));

		ItemQueryResultData fullData = getOldData(info.getArchiveIndex());
		// Appends to the cached result in place; with no cache, a fresh empty result receives the
		// items.
		fullData.results.addAll(itemData.results);
		info.getArchiveIndex().storeItemQueryResultData(fullData);

		// Callers get only the additions, marked as an additive incremental result, while the
		// index keeps the merged list.
		return itemData;
	}

	private static ItemQueryResultData getOldData(S3ArchiveIndex archiveIndex) throws StorageException {
		// An index without cached results yields an empty result, so handleFoundEntries has a list
		// to append to.
		return archiveIndex.getItemQueryResultData().orElse(ItemQueryResultData.emptyResultData());
	}

	private static void removeEntriesWithTooManyMisses(S3ArchiveIndex.LockedIncrementalScanIndex index,
													   S3RepositoryInfo info) throws StorageException {
		// Runs inside the incremental-scan lock held by the caller and reads the counts just
		// stored.
		CounterSet<String> countedMisses = index.getMissedEntryCounts();
		// Example: with MAX_ENTRY_MISS_COUNT 1, a key counted once stays queued and a key counted
		// twice is selected for removal.
		Set<String> entriesWithTooManyMisses = countedMisses.getKeysWithCountAbove(MAX_ENTRY_MISS_COUNT);
		if (!entriesWithTooManyMisses.isEmpty()) {
			LOGGER.warn("Removing {} key(s) for {} because they were not found {} times: \n{}",
					entriesWithTooManyMisses::size, info::getTargetAsStringForLogging, () -> MAX_ENTRY_MISS_COUNT,
					() -> String.join("\n", entriesWithTooManyMisses));
			index.removeKeysToScanIncrementally(entriesWithTooManyMisses);
		}
	}

	/**
	 * Keys are queried one at a time in set iteration order, and the missed keys are the requested
	 * keys minus the found ones.
	 */
	private IncrementalScanResult performIncrementalScan(Set<String> keysToScan, S3RepositoryInfo info) {
		List<ItemData> result = new ArrayList<>();
		Set<String> foundEntries = new HashSet<>();

		for (String s3Key : keysToScan) {
			retrieveKeyMetaData(s3Key, info).ifPresent(data -> {
				result.add(data);
				foundEntries.add(s3Key);
			});
		}
		return new IncrementalScanResult(result, foundEntries,
				keysToScan.stream().filter(Predicate.not(foundEntries::contains)).collect(Collectors.toSet()));
	}

	/**
	 * Builds the same path, name, date and size as createItemData, but from a single metadata
	 * request.
	 */
	private Optional<ItemData> retrieveKeyMetaData(String s3Key, S3RepositoryInfo info) {
		try {
			S3ObjectMetadata objectMetadata = s3.getObjectMetadata(info.getRepositoryOrBucketName(), s3Key);
			String lastModifiedDate = objectMetadata.getLastModified().toInstant().toString();
			String itemPath = UniformPathUtils.removeLastSegments(s3Key, 1);
			String itemName = StringUtils.getLastPart(s3Key, "/");
			long contentSize = objectMetadata.getContentLength();
			return Optional.of(new ItemData(itemPath, itemName, lastModifiedDate, contentSize));
		} catch (S3Exception e) {
			if (e.isNotFoundError()) {
				LOGGER.info(
						"Ignoring key '{}' for incremental scan of {}, as it was removed from S3. The removal will be taken into account during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			} else {
				LOGGER.atError().withThrowable(e).log(
						"Couldn't retrieve metadata for key '{}' from S3 {} during incremental scan. Continuing incremental retrieval, the missing key will be picked up during the next full scan.",
						() -> s3Key, info::getTargetAsStringForLogging);
			}
			// Every S3Exception, not-found or otherwise, ends here, so the key counts as missed by
			// the caller.
			return Optional.empty();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void putArchive(String bucketName, IOutgoingExternalAnalysisArchive archive) throws RepositoryException {
		LOGGER.traceEntry("Uploading archive '{}' with {} byte(s) to bucket '{}'.", archive.getTargetPath(),
				archive.getDataSize(), bucketName);
		try {
			// The object is stored under the archive's target path with a zip content type and the
			// archive's declared size as its content length.
			s3.putObject(bucketName, archive.getTargetPath(), archive.getDataStream(),
					new S3ObjectMetadata(ZIP_MIME_TYPE, archive.getDataSize()));
			LOGGER.traceExit("Successfully uploaded archive '{}' to bucket '" + bucketName + "'.",
					archive.getTargetPath());
		} catch (S3Exception e) {
			// LOGGER.throwing logs the wrapped exception at TRACE and returns it, so logging and
			// throwing fit in one expression.
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
	}

	@Override
	public void deleteArchive(String repositoryOrBucketName, String path) throws RepositoryException {
		LOGGER.traceEntry(repositoryOrBucketName, path);
		try {
			s3.deleteObject(repositoryOrBucketName, path);
		} catch (S3Exception e) {
			throw LOGGER.throwing(Level.TRACE, new RepositoryException(e));
		}
		// Logged only after a successful delete, since a failure leaves through the throw above.
		LOGGER.traceExit("Bucket '%s': deleted archive '%s'.".formatted(repositoryOrBucketName, path));
	}

	@Override
	public Set<String> fetchBranches(S3RepositoryInfo info) throws RepositoryException, ProjectConfigurationException {
		// The pattern is compiled on each call, and invalid syntax fails here before any listing.
		Pattern compiledBranchExtractionPattern = Pattern.compile(info.getBranchExtractionPattern());

		Set<String> uniqueBranches = new HashSet<>();

		// Lists all objects under the configured prefixes without using cached paths, and a
		// throttled listing here becomes RepositoryException rather than a reschedule.
		List<S3ObjectSummary> availableObjectSummaries = getAvailableObjectSummaries(info);

		for (S3ObjectSummary objectSummary : availableObjectSummaries) {
			Matcher matcher = compiledBranchExtractionPattern.matcher(objectSummary.key());
			// A key counts only if the whole key matches; patterns without a capture group add
			// nothing, so they yield an empty set.
			if (matcher.matches() && matcher.groupCount() > 0) {
				// Example: pattern builds/([^/]+)/.* with keys builds/main/a.zip and
				// builds/main/b.zip adds main once, because the set drops duplicates.
				uniqueBranches.add(matcher.group(1));
			}
		}

		return uniqueBranches;
	}

	/**
	 * Verifies the connection to the S3 bucket specified in the repository
	 * configuration.
	 *
	 * @throws ProjectConfigurationException If the connection to the bucket was not
	 *                                       possible for any reason.
	 */
	@Override
	public void testConnection(String repositoryOrBucketName, String uploadPathPrefix)
			throws ProjectConfigurationException {
		try {
			// The prefix is trimmed and made to end with a slash before the fixed test name is
			// appended.
			String testUploadKey = StringUtils.ensureEndsWith(uploadPathPrefix.trim(), "/") + "test_write_permission";

			// Writing and then deleting an empty object checks both write and delete access; a
			// failure in either step is reported as a configuration error.
			s3.putObject(repositoryOrBucketName, testUploadKey, "");

			LOGGER.trace("Connection test with bucket '{}' and test upload key '{}' was successful.",
					repositoryOrBucketName, testUploadKey);

			s3.deleteObject(repositoryOrBucketName, testUploadKey);
		} catch (S3Exception exception) {
			throw new ProjectConfigurationException(exception);
		}
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info)
			throws RepositoryException {
		try {
			// With no previous results and rescheduling off, the 429 branch never throws a
			// reschedule, so this catch only meets the signature of the shared helper.
			return getAvailableObjectSummaries(info, null, false);
		} catch (RescheduleRequestedException e) {
			throw new RepositoryException(e);
		}
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesAndRescheduleIfNecessary(
			S3RepositoryInfo info,
			@Nullable ItemQueryResultData previousResults) throws RepositoryException, RescheduleRequestedException {
		return getAvailableObjectSummaries(info, previousResults, true);
	}

	private UnmodifiableList<S3ObjectSummary> getAvailableObjectSummaries(S3RepositoryInfo info,
																		  @Nullable ItemQueryResultData previousResults, boolean shouldReschedule)
			throws RepositoryException, RescheduleRequestedException {
		// The list with key-prefixes passed to this method, allows to restrict
		// the indexing to one or multiple sub-paths in case the configuration of the
		// repository included a sub-path. The keys returned by listObjects
		// are not limited either, as they return a fully qualified key - but by
		// definition a path in S3 starts with the prefix, so here we can just pass
		// "key-prefixes"
		List<String> keyPrefixes = info.getKeyPrefixes();
		if (keyPrefixes.isEmpty()) {
			// An empty prefix lists the whole bucket, so no configured prefixes means one
			// unrestricted listing.
			keyPrefixes = List.of("");
		}

		return getAvailableObjectSummariesForKeyPrefixes(info, keyPrefixes, previousResults, shouldReschedule);
	}

	private @NonNull UnmodifiableList<S3ObjectSummary> getAvailableObjectSummariesForKeyPrefixes(
			S3RepositoryInfo info,
			List<String> keyPrefixes, @Nullable ItemQueryResultData previousResults, boolean shouldReschedule)
			throws RepositoryException, RescheduleRequestedException {
		try {
			List<S3ObjectSummary> list = new ArrayList<>();
			// Each prefix is listed on its own and the results are joined in prefix order.
			for (String prefix : keyPrefixes) {
				if (previousResults != null) {
					// TODO currently S3 only gets summaries optimized by known prefixes; we should add support for
					//  keyIncludeExcludePatterns with optimization by intersection with known patterns
					list.addAll(s3.getAllObjectSummariesOptimizedByKnownPaths(info.getRepositoryOrBucketName(), prefix, previousResults));
				} else {
					list.addAll(s3.getAllObjectSummaries(info.getRepositoryOrBucketName(), prefix));
				}
			}

			return CollectionUtils.asUnmodifiable(list);
		} catch (S3Exception e) {
			// Throttling is recognized only by the text Error code 429 in the exception message;
			// the retry is requested for right now, unlike the one-minute delay used for missed
			// keys.
			if (shouldReschedule && e.getMessage().contains("Error code 429")) {
				throw new RescheduleRequestedException(e, Instant.now());
			}

			throw new RepositoryException(e);
		}
	}

	/**
	 * Validates the ability to read from a bucket for each of the configured
	 * keyPrefixes.
	 *
	 * @throws S3Exception If any of the validations fail.
	 */
	public void validateBucket(String bucketName, List<String> keyPrefixes) throws S3Exception {
		// An empty list checks the bucket root with an empty prefix, as the listing does, and
		// configured prefixes are trimmed before each check.
		if (keyPrefixes.isEmpty()) {
			s3.validateRead(bucketName, "");
		} else {
			for (String keyPrefix : keyPrefixes) {
				s3.validateRead(bucketName, keyPrefix.trim());
			}
		}
	}

	public void validateCredentials() throws S3Exception {
		// Any failure reaches the caller as S3Exception, without being wrapped.
		this.s3.validateCredentials();
	}

	/**
	 * data holds the items built for found keys; foundEntries and missedEntries split the
	 * requested keys between them.
	 */
	private record IncrementalScanResult(List<ItemData> data, Set<String> foundEntries, Set<String> missedEntries) {
	}

	/**
	 * Creates the proper {@link IS3Client} using the clientFactory, and
	 * provided credentials.
	 */
	protected static IS3Client createClientWithCredentials(@NonNull IS3ClientFactory clientFactory,
														   @NonNull String baseUri, @NonNull String username, @NonNull String password)
			throws URISyntaxException {
		// Unless both a username and a password are non-empty, the factory receives a null
		// provider.
		IExternalCredentialsProvider credentialsProvider = null;
		if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
			// we need to proxy the credentials anonymously to the client,
			// because it uses a credentials provider
			credentialsProvider = credentialsName -> new ExternalCredentials(credentialsName, baseUri, username,
					password);
		}

		try {
			// A malformed base uri fails in the URI constructor with URISyntaxException, which the
			// public factory turns into ProjectConfigurationException.
			return clientFactory.createForUri(credentialsProvider, S3UriParser.parseUri(new URI(baseUri)));
		} catch (StorageException e) {
			// A StorageException from the factory is treated as impossible here and rethrown as an
			// AssertionError.
			throw new AssertionError(
					"This should not be possible, as we pass a credential provider without storage access!", e);
		}
	}

}
