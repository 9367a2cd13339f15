/*
 * Turns the blacklist commits for a batch of commit tree nodes into index changes and one
 * repository log entry. collectAllEvents reads each node's commit from the staging store and
 * applies its events to the branched blacklist index and the cross-branch index. It drops events
 * whose finding is not in the tracked findings index. processCommitsForNodes then builds a message
 * from the events that remain and logs the distinct touched paths. The commit tree index comes
 * only through setCommitTreeAndDelta.
 */
package com.melnevo.index.blacklisting;

import com.melnevo.index.external.update.ExternalUploadPersisterBase;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitReadingStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This processor processes blacklisted finding events and moves them into the blacklisted finding index.
 */
@ASolmeRioProcessor(description = "Reads blacklist commits and persists them into the respective index.")
public class FindingBlacklistChangePersister extends ExternalUploadPersisterBase<FindingBlacklistCommit> {

	/** The global staging index. */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist-staging", attribute = "raw-store")
	public IStore findingBlacklistStagingIndexRawStore;

	/** The finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "finding-blacklist", attribute = "rw-index")
	public FindingBlacklistIndex blacklistIndex;

	/** The branch agnostic finding blacklist index */
	@ASolmeRioFieldParameter(parameter = "x-finding-blacklist", attribute = "rw-index")
	public BranchAgnosticFindingBlacklistIndex crossBranchBlacklistIndex;

	/** The commit tree used to find the information source for blacklist commits */
	private CommitTreeIndex commitTreeIndex;

	/** The tracked findings by ID index */
	@ASolmeRioFieldParameter(parameter = "tracked-findings-by-id", attribute = "r-prev-index")
	public TrackedFindingsByIdIndex trackedFindingsById;

	/** The reference to the commit tree and delta */
	@ASolmeRioParameter(name = "finding-blacklist-commit-tree", minOccurrences = 1, maxOccurrences = 1)
	public void setCommitTreeAndDelta(
			@ASolmeRioAttribute(name = "r-index") CommitTreeIndex commitTreeIndex,
			@ASolmeRioAttribute(name = "delta") KeyDelta delta) {

		// The assertion runs before the assignment, so an empty delta fails here and leaves
		// commitTreeIndex unset.
		CCSMAssert.isFalse(delta.isEmpty(), "May not schedule with empty delta");
		this.commitTreeIndex = commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected void processCommitsForNodes(List<ICommitTreeNode> commitTreeNodes) throws SolmeRioException {
		// Collecting also writes every accepted event to both blacklist indexes, so the index
		// changes are made before the log entry.
		Set<FindingBlacklistEvent> allEvents = collectAllEvents(commitTreeNodes);

		// No log entry is written when no events were found or when every event referred to an
		// unknown finding.
		if (allEvents.isEmpty()) {
			return;
		}

		// With one event its toString becomes the message, e.g. "Finding f1 removed from
		// blacklist"; the user recorded for the whole entry is also taken from this single event.
		FindingBlacklistEvent event = CollectionUtils.getAny(allEvents);
		String commitMessage = event.toString();

		if (allEvents.size() > 1) {
			commitMessage = getMultiBlacklistCommitMessage(allEvents);
		}

		// Empty paths are dropped but duplicates stay in the list; for paths [a, a, b, ""] the
		// file entries get [a, a, b] while the distinct count passed to the log entry is 2.
		List<String> uniformPaths = allEvents.stream().map(FindingBlacklistEvent::getUniformPath)
				.filter(path -> !StringUtils.isEmpty(path)).collect(Collectors.toList());

		writeRepositoryLogEntry(currentCommit, "finding-blacklisting", commitMessage,
				event.getUser(), 0, (int) uniformPaths.stream().distinct().count(), 0);
		writeRepositoryLogFileEntries(currentCommit, uniformPaths, Collections.emptyList());
	}

	/** Collects all events either for blacklisting or removing them. */
	private Set<FindingBlacklistEvent> collectAllEvents(List<ICommitTreeNode> commitTreeNodes)
			throws StorageException, SolmeRioException {
		Set<FindingBlacklistEvent> allEvents = new HashSet<>();
		for (ICommitTreeNode node : commitTreeNodes) {
			FindingBlacklistCommit blacklistCommit = getExternalUploadIndex(node).getCommitInfo();

			for (FindingBlacklistEvent blacklistEvent : blacklistCommit.getBlacklistEvents()) {
				String blacklistFindingId = blacklistEvent.getFindingId();

				// The finding must exist in the previous state of the tracked findings index;
				// otherwise the event changes no index and does not appear in the log.
				if (trackedFindingsById.getValue(blacklistFindingId) == null) {
					getLogger().warn("Finding (" + blacklistFindingId
							+ ") was blacklisted, but Melnevo was not able to find it again. "
							+ "Maybe the project configuration has changed.");
					continue;
				}

				allEvents.add(blacklistEvent);

				switch (blacklistEvent.getType()) {
				case ADD:
					// An ADD event must carry blacklist info, which createAddedEvent asserts; an
					// ADD without it makes get() throw NoSuchElementException.
					FindingBlacklistInfo blacklistInfo = blacklistEvent.getBlacklistInfo().get();

					// The branched index is overwritten unconditionally, while the cross-branch
					// index keeps an entry only if its timestamp is newer than the stored one.
					blacklistIndex.setValue(blacklistFindingId, blacklistInfo);
					crossBranchBlacklistIndex.setIfNewer(blacklistInfo);
					break;

				case REMOVE:
					blacklistIndex.removeValue(blacklistFindingId);
					// Removal from the cross-branch index compares the commit timestamp, not an
					// event timestamp, so an entry stored with a later timestamp survives this
					// removal.
					crossBranchBlacklistIndex.removeIfNewer(blacklistFindingId,
							blacklistCommit.getTimestamp());
					break;

				default:
					throw new SolmeRioException("Unknown blacklist event type");
				}
			}
		}
		return allEvents;
	}

	/** Builds a commit message summarizing the number of findings per update type. */
	private static String getMultiBlacklistCommitMessage(Set<FindingBlacklistEvent> blacklistEvents) {
		// Counts events per type; 3 adds and 1 removal give "Findings blacklist state changed: 3
		// Findings blacklisted 1 Finding un-blacklisted " with a trailing space.
		CounterSet<EFindingBlacklistUpdateType> counter = new CounterSet<>();
		for (FindingBlacklistEvent event : blacklistEvents) {
			counter.inc(event.getType());
		}

		StringBuilder builder = new StringBuilder("Findings blacklist state changed: ");
		for (EFindingBlacklistUpdateType type : counter.getKeys()) {
			int findingsCount = counter.getValue(type);
			builder.append(findingsCount + " " + type.getMessage(findingsCount) + " ");
		}

		return builder.toString();
	}

	/** {@inheritDoc} */
	@Override
	protected IStore getExternalUploadRawStore() {
		return findingBlacklistStagingIndexRawStore;
	}

	/** {@inheritDoc} */
	@Override
	protected CommitTreeIndex getCommitTreeIndex() {
		return commitTreeIndex;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryIdentifier() {
		return "Finding blacklist uploads";
	}

	/** {@inheritDoc} */
	@Override
	protected FindingBlacklistStagingIndex createExternalUploadIndex(BranchCommitReadingStore store) {
		return new FindingBlacklistStagingIndex(store);
	}
}
