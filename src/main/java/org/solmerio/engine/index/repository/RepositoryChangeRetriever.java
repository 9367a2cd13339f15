package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The retriever stores information about repository changes. The retrieval
 * process works as follows:
 * <ol>
 * <li>Scan the repository for relevant changes starting at the specified
 * start revision until the specified end revision. Depending on the
 * {@link #NUM_REVISIONS_TO_FETCH} value.
 * <li>If an empty change set is received, register the revision in the index
 * as scanned.
 * <li>If a non-empty change set is received, convert and store the changes in
 * the index and save the scanned revision together with its corresponding
 * timestamp.
 * </ol>
 */
@ASolmeRioProcessor(description = "Retrieves changes from a repository.")
public class RepositoryChangeRetriever extends SolmeRioProcessorBase {

	/** Number of revisions to fetch at once. */
	private static final int NUM_REVISIONS_TO_FETCH = 200;

	/** Start revision. Optional; defaults to the first revision of the repository. */
	@ASolmeRioFieldParameter(parameter = "startRevision", attribute = "value", optional = true, description = "The revision to start with")
	public String startRevision = null;

	/** End revision. Optional; defaults to the last revision of the repository. */
	@ASolmeRioFieldParameter(parameter = "endRevision", attribute = "value", optional = true, description = "The revision to end with")
	public String endRevision = null;

	/** The global repository log index to store the changes to. */
	@ASolmeRioFieldParameter(parameter = "repository-log", attribute = "rw-index", description = "The repository log index.")
	public RepositoryLogIndex globalLogIndex;

	/** The index to store change information to. */
	@ASolmeRioFieldParameter(parameter = "repository-changes", attribute = "rw-index", description = "The index containing changes retrieved from the repository")
	public RepositoryChangeIndex localChangeIndex;

	/** The index to correct timestamps on. */
	@ASolmeRioFieldParameter(parameter = "timestamp-corrections", attribute = "rw-index", description = "The timestamp correction index.")
	public TimestampCorrectionIndex timestampCorrectionIndex;

	/** The repository connection. */
	@ASolmeRioFieldParameter(parameter = "repository", attribute = "connection", description = "The repository connection")
	public IRepositoryConnection repositoryConnection;

	/** Whether this is a hidden element connector (i.e. no analysis code) */
	@ASolmeRioFieldParameter(parameter = "hidden-element-connector", attribute = "value", description = "Whether this is a hidden element connector (i.e. no analysis code).")
	public boolean hiddenElementConnector;

	/** {@inheritDoc} */
	@Override
	public Long process() throws SolmeRioException {

		// Fails fast, because every step below reads from or writes through this connection.
		CCSMAssert.isNotNull(repositoryConnection, "Repository connection may not be null!");

		try {
			// This must run first. The loop compares endRevision with equals() and fullCrawl()
			// reads startRevision, so symbolic names such as latest or first must already be
			// resolved to actual revision names.
			adjustStartEndRevision();
			String lastScanRevision = localChangeIndex.getLastScanRevision();
			// A full crawl happens only while the index has no scanned revision yet. Once a last
			// scan revision is stored, later runs always scan incrementally.
			if (lastScanRevision == null && startRevision != null) {
				lastScanRevision = startRevision;
				long initialTimestamp = fullCrawl();
				// -1 means the crawl found no paths. Control then falls through to an incremental
				// scan that starts from startRevision.
				if (initialTimestamp != -1) {
					localChangeIndex.setLastScanRevisionAndTimestamp(lastScanRevision, initialTimestamp);
					return initialTimestamp;
				}
			}
			return scanNextNonEmptyRevision(lastScanRevision);
		} catch (RepositoryException e) {
			// Repository failures are logged and reported as -1, the same value as "nothing new
			// found", instead of aborting the processor.
			getLogger().error(e);
			return -1L;
		}
	}

	/**
	 * Adjust the start and end revisions to ensure they represent actual
	 * revision names (as opposed to latest/first etc.).
	 */
	private void adjustStartEndRevision() throws RepositoryException {
		if (StringUtils.isEmpty(endRevision)) {
			endRevision = repositoryConnection.getLatestRevision();
		} else {
			endRevision = repositoryConnection.resolveRevision(endRevision);
		}

		if (StringUtils.isEmpty(startRevision)) {
			startRevision = repositoryConnection.getFirstRevision();
		} else {
			startRevision = repositoryConnection.resolveRevision(startRevision);
		}
	}

	/**
	 * Scan the next non-empty revision starting after the specified input
	 * revision. The return value is either the scanned timestamp if a
	 * non-empty revision was found or <code>-1</code> if no non-empty revision
	 * could be found.
	 * 
	 * The method always updates the last scanned revision and its
	 * corresponding timestamp.
	 */
	private Long scanNextNonEmptyRevision(String lastScanRevision)
			throws RepositoryException, StorageException {

		long scannedTimestamp = -1;
		// Each call stores at most one non-empty revision. The loop stops at the first revision
		// that yields a timestamp, or once endRevision is reached.
		while ((!endRevision.equals(lastScanRevision)) && scannedTimestamp == -1) {
			Pair<String, String> nextRevisionAndLastChecked = repositoryConnection.getNextRelevantRevisionAfter(
					lastScanRevision, NUM_REVISIONS_TO_FETCH, endRevision);

			// A null first element means no relevant revision exists among the fetched batch. The
			// second element is the last revision checked, so the next request resumes after it
			// rather than rechecking the same batch.
			if (nextRevisionAndLastChecked.getFirst() == null) {
				// no relevant revision found, try again at next lastCheckedRevision
				lastScanRevision = nextRevisionAndLastChecked.getSecond();
			} else {
				lastScanRevision = nextRevisionAndLastChecked.getFirst();
				// This can still return -1 for an empty or fully filtered changeset. In that case
				// the loop moves on past this revision.
				scannedTimestamp = scanAtRevision(lastScanRevision);
			}
		}

		// Progress is recorded even when nothing was found. The previous timestamp is kept, so the
		// baseline that correctTimestamp() compares against does not move.
		if (scannedTimestamp == -1) {
			repositoryConnection.setLastScanRevisionAndTimestamp(localChangeIndex, lastScanRevision,
					localChangeIndex.getTimestampForLastScanRevision());
		} else {
			repositoryConnection.setLastScanRevisionAndTimestamp(localChangeIndex, lastScanRevision,
					scannedTimestamp);
		}
		return scannedTimestamp;
	}

	/**
	 * Scan at a selected revision and store the content of the revision in the
	 * index.
	 * 
	 * @param revision
	 *            The specified revision to scan at.
	 * @return The timestamp for the scanned revision or <code>-1</code> if
	 *         nothing was found for the specified revision.
	 */
	private long scanAtRevision(String revision) throws RepositoryException, StorageException {
		getLogger().info(
				"Scanning for changes at revision " + revision + " in "
						+ repositoryConnection.getLocationDescription());
		RepositoryChangeSet changeSet = repositoryConnection.getChangeSet(revision);

		List<RepositoryChangeEntry> entries = new ArrayList<>();
		// A revision whose changes were all filtered out yields an empty changeset and is treated
		// like a missing one.
		if (changeSet == null || changeSet.isEmpty()) {
			return -1;
		}
		// The correction happens before any entry is built, so the change entries, the changeset
		// and the log entry all carry the same timestamp.
		long timestamp = correctTimestamp(changeSet.getTimestamp());
		changeSet.setTimestamp(timestamp);
		for (String path : changeSet.getChangePaths()) {
			RepositoryChangeInfo changeInfo = changeSet.getChangeInfo(path);
			RepositoryChangeEntry entry = new RepositoryChangeEntry(path, revision, timestamp, changeInfo);
			entries.add(entry);
		}
		this.localChangeIndex.addChangedFiles(entries);

		RepositoryLogEntry logEntry = changeSet.asRepositoryLogEntry(this.repositoryConnection
				.getConnectionIdentifier());
		logEntry.setMessage(prefixCommitMessage(logEntry.getMessage()));
		// we write the corrected timestamp into the log entry
		logEntry.setTimestamp(timestamp);
		this.globalLogIndex.setEntry(logEntry);
		return timestamp;
	}

	/**
	 * Make sure that the timestamps we write into the repository index are
	 * unique and increasing.
	 */
	private long correctTimestamp(long timestamp) throws StorageException {
		long newestExistingTimestamp = localChangeIndex.getTimestampForLastScanRevision();
		// Equal timestamps are bumped too. For example, if the last stored timestamp is 1000 and
		// the incoming one is 1000 or 950, the result is 1001.
		if (newestExistingTimestamp >= timestamp) {
			getLogger()
					.warn("The repository connector "
							+ repositoryConnection.getConnectionIdentifier()
							+ " returned a changeset with timestamp "
							+ timestamp
							+ ", which is before the last processed timestamp of "
							+ newestExistingTimestamp + ". Corrected timestamp automatically!");
			timestamp = newestExistingTimestamp + 1;
		}
		// After the monotonic bump, the timestamp is also made unique per connection identifier
		// through the correction index.
		timestamp = timestampCorrectionIndex.obtainUniqueTimestamp(timestamp,
				repositoryConnection.getConnectionIdentifier());
		return timestamp;
	}

	/**
	 * Perform a full crawl on the startRevision
	 */
	private long fullCrawl() throws StorageException, RepositoryException {
		CCSMAssert.isNotNull(startRevision);
		getLogger().info(
				"Performing full crawl on revision " + startRevision + " in repository "
						+ repositoryConnection.getConnectionIdentifier());

		long timestamp = repositoryConnection.getTimestampForRevision(startRevision);
		timestamp = correctTimestamp(timestamp);
		Set<String> paths = repositoryConnection.crawl(startRevision);

		// An empty crawl stores nothing and returns -1, so process() falls back to the incremental
		// scan.
		if (paths.isEmpty()) {
			return -1;
		}

		Set<RepositoryChangeEntry> entries = new HashSet<>();
		for (String path : paths) {
			// Every crawled path is recorded as an ADD at the start revision, with no origin path
			// and origin timestamp -1.
			RepositoryChangeEntry entry = new RepositoryChangeEntry(path, startRevision,
					ERepositoryChangeType.ADD, timestamp, null, -1);
			entries.add(entry);
		}

		localChangeIndex.addChangedFiles(new ArrayList<>(entries));
		// The log entry counts all crawled paths as added, with zero changed and zero deleted.
		globalLogIndex.setEntry(new RepositoryLogEntry(startRevision, timestamp,
				prefixCommitMessage("Melnevo import"), "Melnevo import", paths.size(), 0, 0,
				repositoryConnection.getConnectionIdentifier()));
		return timestamp;
	}

	/**
	 * If this revision originates from a hidden element connector, the commit
	 * message is marked as hidden.
	 */
	private String prefixCommitMessage(String commitMessage) {
		if (hiddenElementConnector) {
			// The prefix is applied to both the crawl message and every incremental commit
			// message.
			return "[Hidden Import] " + commitMessage;
		}
		return commitMessage;
	}
}
