package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** An index that stores user specific interaction with items. */
public abstract class UserRecentInteractionIndexBase extends LastChangeTrackingValueIndexBase<LinkedList<TimestampedInteraction>> {

	/**
	 * Default cap on stored interactions per user when a subclass gives no limit.
	 */
	private static final int DEFAULT_MAX_STORED_ITEMS_PER_USER = 15;

	private final int maxStoredItemsPerUser;

	/** Creates the index storing at most the given number of items per user. */
	protected UserRecentInteractionIndexBase(IStore store, Integer numItems) {
		super(store);
		// Unboxed here, so a null limit throws a NullPointerException.
		this.maxStoredItemsPerUser = numItems;
	}

	/** Creates the index using a default amount of {@link #DEFAULT_MAX_STORED_ITEMS_PER_USER} max items. */
	protected UserRecentInteractionIndexBase(IStore store) {
		this(store, DEFAULT_MAX_STORED_ITEMS_PER_USER);
	}

	/**
	 * Registers a provided item. If the item is already existent in the user's previous interactions, it gets updated.
	 *
	 * @param username                        The username the item should be associated with
	 * @param itemTimestampedInteraction           The item to register.
	 * @throws StorageException When accessing or setting the value in the index fails.
	 */
	protected void registerItemInteraction(String username, TimestampedInteraction itemTimestampedInteraction)
			throws StorageException {
		// Read, change and write of one user's list run under that user's store lock, so
		// concurrent updates for the same user cannot overwrite each other.
		Lock lock = store.obtainLock(username);
		try {
			lock.lock();
			LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(username);
			int indexToInsert = getIndexToInsert(itemTimestampedInteraction, recentItems);
			// A newer stored interaction with the same identifier wins; the older one is dropped
			// without writing.
			if (indexToInsert == -1) {
				return;
			}
			recentItems.add(indexToInsert, itemTimestampedInteraction);
			// Removes older copies with the same identifier but keeps the instance just added,
			// compared by reference, so each identifier is stored at most once.
			recentItems.removeIf(item -> item.identifier().equals(itemTimestampedInteraction.identifier()) && itemTimestampedInteraction != item);
			// Trims the oldest entries from the tail; the list is sorted newest first.
			while (recentItems.size() > maxStoredItemsPerUser) {
				recentItems.removeLast();
			}
			setValue(username, recentItems);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Registers a provided item. If the item is already existent in the user's previous interactions, it gets updated.
	 */
	protected void registerItemInteraction(String username, String item) throws StorageException {
		// The current wall-clock time makes this the newest interaction in most cases.
		registerItemInteraction(username, new TimestampedInteraction(System.currentTimeMillis(), item));
	}

	/**
	 * Returns the position at which the item has to be inserted to keep the list ordered by descending timestamp, or
	 * -1 if a newer interaction with the same identifier is already stored.
	 */
	private static int getIndexToInsert(TimestampedInteraction itemTimestampedInteraction,
										LinkedList<TimestampedInteraction> recentItems) {
		long itemToInsertTimestamp = itemTimestampedInteraction.timestamp();
		String itemToInsertIdentifier = itemTimestampedInteraction.identifier();
		for (int i = 0; i < recentItems.size(); i++) {
			TimestampedInteraction currentItem = recentItems.get(i);
			// This check comes before the position check, so a newer duplicate earlier in the list
			// blocks the insert. Example: stored [b@30, a@20], inserting a@10 returns -1.
			if (itemToInsertIdentifier.equals(currentItem.identifier()) && currentItem.timestamp() > itemToInsertTimestamp) {
				return -1;
			}
			// Equal timestamps insert before the existing entry, so the new item counts as newer.
			// Example: stored [x@30, y@20], inserting z@20 returns 1.
			if (itemToInsertTimestamp >= currentItem.timestamp()) {
				return i;
			}
		}
		// Oldest of all, or empty list: append at the end.
		return recentItems.size();
	}

	/**
	 * Removes an item link from the index using the provided identifier.
	 *
	 * @param username   The username the item is associated with
	 * @param identifier The identifier of the item to remove
	 * @throws StorageException When accessing or setting the value in the index fails.
	 */
	protected void removeItemInteraction(String username, String identifier) throws StorageException {
		Lock lock = store.obtainLock(username);
		try {
			lock.lock();
			LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(username);
			// Removing an identifier that is not stored still writes the unchanged list back.
			recentItems.removeIf(timestampedInteraction -> identifier.equals(timestampedInteraction.identifier()));
			setValue(username, recentItems);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Gets the last interactions with timestamps stored in this index for the user with the given username.
	 *
	 * @param username The username the items are associated with
	 * @return A list of timestamped interactions.
	 * @throws StorageException When accessing the value in the index fails.
	 */
	protected List<TimestampedInteraction> getRecentItemsWithTimestamps(String username) throws StorageException {
		Lock lock = store.obtainLock(username);
		try {
			lock.lock();
			return getRecentItemsUnlocked(username);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Gets the identifiers of the last interactions stored in this index for the user with the given username.
	 *
	 * @param username The username the items are associated with
	 * @return An immutable list of recent items.
	 * @throws StorageException When accessing the value in the index fails.
	 */
	protected List<String> getRecentItems(String username) throws StorageException {
		return getRecentItemsWithTimestamps(username).stream().map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * A user with no stored value gets a fresh empty list, so callers never see null.
	 */
	private @NonNull LinkedList<TimestampedInteraction> getRecentItemsUnlocked(String username) throws StorageException {
		return Optional.ofNullable(getValue(username)).orElse(new LinkedList<>());
	}

}
