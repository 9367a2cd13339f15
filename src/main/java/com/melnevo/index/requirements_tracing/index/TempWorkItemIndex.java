package com.melnevo.index.requirements_tracing.index;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssue.MelnevoIssueId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ProjectIndexWithDynamicNameBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Temporary index to store the work item changes applied by single commits.
 * <p>
 * The index has {@link EStorageOption#NO_ROLLBACK}.
 */
@Index(name = TempWorkItemIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class TempWorkItemIndex extends ProjectIndexWithDynamicNameBase {

	public static final String INDEX_NAME = "temp-spec-items";

	/**
	 * Key under which the timestamp of the last change is stored in the index.
	 */
	private static final String LAST_CHANGE_TIMESTAMP_KEY = "###last-change-timestamp-key###";

	public TempWorkItemIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the dynamic name of the index for the given repository.
	 */
	public static String getIndexNameForRepository(String repositoryIdentifier) {
		// Example: repository identifier "repo1" gives the index name "repo1-temp-spec-items", so
		// each repository has its own copy of this index.
		return repositoryIdentifier + "-" + INDEX_NAME;
	}

	/**
	 * Stores the {@link WorkItemChange}s applied by a single commit in the index under the key of the commit's
	 * branch and timestamp.
	 */
	public void storeChangesForCommit(CommitDescriptor commit, Collection<WorkItemChange> changes) throws StorageException {
		// The changes are copied into an ArrayList before serializing so the stored value is
		// always a serializable list. That matches the List cast in getChangesForCommit. Storing
		// again for the same branch and timestamp overwrites the earlier entry.
		store.put(createCommitKey(commit), StorageUtils.serialize(new ArrayList<>(changes)));
	}

	/**
	 * Removes the {@link WorkItemChange}s applied by a single commit from the index.
	 */
	public void removeChangesForCommit(CommitDescriptor commit) throws StorageException {
		store.remove(createCommitKey(commit));
	}

	// Commits on the same branch with the same timestamp map to the same key, so they share a
	// single entry.
	private static byte[] createCommitKey(CommitDescriptor commit) {
		return commit.toBranchTimestampKeyWithSeparator();
	}

	/**
	 * Returns the {@link WorkItemChange}s applied by a single commit. Also, returns an empty list if no changes
	 * for the given commit can be found.
	 */
	@SuppressWarnings("unchecked")
	public List<WorkItemChange> getChangesForCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(createCommitKey(commit));
		if (value == null) {
			return Collections.emptyList();
		}

		// The cast is unchecked and only holds because storeChangesForCommit always writes a list
		// of WorkItemChange.
		return (List<WorkItemChange>) StorageUtils.deserialize(value);
	}

	/**
	 * Returns all commits for which changes can be found in this index.
	 */
	public List<CommitDescriptor> getAllCommits() throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Scanning with the empty prefix returns every key, including the last-change timestamp
		// key, which is not a commit key.
		store.scanKeys("", new KeyCollectingCallback(keys));

		byte[] lastChangeTimestampKeyBytes = StringUtils.stringToBytes(LAST_CHANGE_TIMESTAMP_KEY);

		// The timestamp key must be dropped here, because decoding it as a branch-timestamp key
		// would not give a commit.
		return keys.stream()
				.filter(key -> !Arrays.equals(key, lastChangeTimestampKeyBytes))
				.map(CommitDescriptor::fromBranchTimestampKeyWithSeparator).toList();
	}

	/**
	 * This method is intended for testing purposes.
	 * <p>
	 * It returns all items that are still in here after all the changes have been played back.
	 */
	@VisibleForTesting
	public <T extends MelnevoIssue> Set<T> getAllItems(Class<T> itemType) throws StorageException {
		// Commits are replayed in the order the key scan returns them. A later change overrides an
		// earlier one for the same id, so the result depends on that order.
		List<CommitDescriptor> allCommits = getAllCommits();

		Map<MelnevoIssueId, T> itemForId = new HashMap<>();
		for (CommitDescriptor commit : allCommits) {
			List<WorkItemChange> changes = getChangesForCommit(commit);

			for (WorkItemChange change : changes) {
				switch (change.getChangeType()) {
					case UPDATE:
						MelnevoIssue updatedItem = change.getUpdatedItem();
						// Only exact class matches are kept; subclasses of itemType are skipped. A
						// deletion still removes an id of any type.
						if (itemType.equals(updatedItem.getClass())) {
							itemForId.put(change.getWorkItemId(), itemType.cast(updatedItem));
						}
						break;
					case DELETION:
						itemForId.remove(change.getWorkItemId());
						break;
					default:
						throw new UnsupportedOperationException("Unexpected value: " + change.getChangeType());
				}
			}
		}
		return new HashSet<>(itemForId.values());
	}

	/**
	 * Returns the stored timestamp of the last change, or an empty optional if none is stored.
	 */
	public OptionalLong getLastChange() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_TIMESTAMP_KEY);

		if (value == null) {
			return OptionalLong.empty();
		}

		long millis = ByteArrayUtils.byteArrayToLong(value);
		return OptionalLong.of(millis);
	}

	// Passing null removes the stored timestamp, so getLastChange then returns an empty optional.
	public void setLastChange(Long lastChange) throws StorageException {
		if (lastChange == null) {
			store.removeWithString(LAST_CHANGE_TIMESTAMP_KEY);
		} else {
			// The value is stored as a byte array and read back with byteArrayToLong in
			// getLastChange; both methods must use the same encoding.
			byte[] value = ByteArrayUtils.longToByteArray(lastChange);
			store.putWithString(LAST_CHANGE_TIMESTAMP_KEY, value);
		}
	}

	/**
	 * A change applied to a work item.
	 */
	public sealed abstract static class WorkItemChange implements Serializable permits WorkItemUpdate, WorkItemDeletion {

		/**
		 * Instances are stored with Java serialization, so changing fields without adjusting this
		 * id breaks reading existing entries.
		 */
		private static final long serialVersionUID = 1L;

		private final EType changeType;

		protected WorkItemChange(EType changeType) {
			this.changeType = changeType;
		}

		public abstract MelnevoIssueId getWorkItemId();

		/**
		 * Only WorkItemUpdate overrides this. On a deletion it throws, so callers must check
		 * getChangeType first.
		 */
		public MelnevoIssue getUpdatedItem() {
			throw new UnsupportedOperationException();
		}

		/**
		 * Only WorkItemDeletion overrides this. On an update it throws.
		 */
		public long getDeletionTimestamp() {
			throw new UnsupportedOperationException();
		}

		public EType getChangeType() {
			return changeType;
		}

		public enum EType {
			UPDATE, DELETION
		}

	}

	/**
	 * Represents a work item update.
	 */
	public static final class WorkItemUpdate extends WorkItemChange {

		/**
		 * Stored inside serialized change lists, so field changes affect reading existing entries.
		 */
		private static final long serialVersionUID = 1L;

		private final MelnevoIssue updatedItem;

		public WorkItemUpdate(MelnevoIssue updatedItem) {
			super(EType.UPDATE);
			CCSMAssert.isNotNull(updatedItem, () -> String.format("Expected \"%s\" to be not null", "updatedItem"));
			this.updatedItem = updatedItem;
		}

		@Override
		public MelnevoIssueId getWorkItemId() {
			return updatedItem.getId();
		}

		@Override
		public MelnevoIssue getUpdatedItem() {
			return updatedItem;
		}

		@Override
		public String toString() {
			return "WorkItemUpdate{" +
					"updatedItem=" + updatedItem +
					'}';
		}
	}

	/**
	 * Represents a work item deletion.
	 */
	public static final class WorkItemDeletion extends WorkItemChange {

		/**
		 * Stored inside serialized change lists, so field changes affect reading existing entries.
		 */
		private static final long serialVersionUID = 1L;

		private final MelnevoIssueId workItemId;
		private final long deletionTimestamp;

		public WorkItemDeletion(MelnevoIssueId workItemId, long deletionTimestamp) {
			super(EType.DELETION);
			CCSMAssert.isNotNull(workItemId, () -> String.format("Expected \"%s\" to be not null", "workItemId"));
			this.workItemId = workItemId;
			this.deletionTimestamp = deletionTimestamp;
		}

		@Override
		public MelnevoIssueId getWorkItemId() {
			return workItemId;
		}

		@Override
		public long getDeletionTimestamp() {
			return deletionTimestamp;
		}

		@Override
		public String toString() {
			return "WorkItemDeletion{" +
					"workItemId=" + workItemId +
					", deletionTimestamp=" + deletionTimestamp +
					'}';
		}
	}

}
