package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IChangeTrackingIndex;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Implementation of {@link IUtilityIndex} that associates a user with a list of
 * recently interacted items in the application.
 */
final class UserRecentInteractionIndex implements IUtilityIndex, IChangeTrackingIndex {

	private static final int DEFAULT_MAX_STORED_ITEMS_PER_USER = 15;
	private final int maxStoredItemsPerUser;
    private final LastChangeTrackingValueIndex<LinkedList<TimestampedInteraction>> delegate;

	/**
	 * Creates an index in which we store a {@code maxStoredItemsPerUser} number of items
	 * for each user.
	 */
	public UserRecentInteractionIndex(IStore store, Integer maxStoredItemsPerUser) {
		delegate = new LastChangeTrackingValueIndex<>(store);
		this.maxStoredItemsPerUser = maxStoredItemsPerUser;
	}

	/**
	 * Creates an index in which we store a default number of items
	 * for each user:{@link #DEFAULT_MAX_STORED_ITEMS_PER_USER}
	 */
	public UserRecentInteractionIndex(IStore store) {
		this(store, DEFAULT_MAX_STORED_ITEMS_PER_USER);
	}

	/**
	 * Registers an item on top of the list. This is where a timestamp check occurs to determine
	 * the correct order for the item, in case an old item was sent to this index.
	 */
	public void registerItemInteraction(String userName, TimestampedInteraction itemTimestampedInteraction) throws StorageException {
		// Locks on the user name, like removeItemInteraction, so the two exclude each other
		// for the same user.
		delegate.runLocked(userName, () -> {
			doRegisterItemInteraction(userName, itemTimestampedInteraction);
		});
	}

	/**
	 * Internal method which computes the correct position for the new item, skips it if a
	 * newer interaction with the same item is stored, removes other entries of the same item,
	 * and removes the overflow when {@link #maxStoredItemsPerUser} is exceeded. Must be called
	 * while holding the lock of {@link #delegate}.
	 */
	private void doRegisterItemInteraction(String userName, TimestampedInteraction itemTimestampedInteraction) throws StorageException {
		LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(userName);
		int indexToInsert = getIndexToInsert(itemTimestampedInteraction, recentItems);

		// -1 means a newer interaction with the same identifier is already stored, so the older
		// interaction is dropped and nothing is written.
		if(indexToInsert == -1) {
			return;
		}

		recentItems.add(indexToInsert, itemTimestampedInteraction);
		// Runs after the insertion and excludes the inserted object by reference, so any older
		// duplicates of the same identifier are removed. At most one entry per identifier remains.
		recentItems.removeIf(item -> item.identifier().equals(itemTimestampedInteraction.identifier()) && itemTimestampedInteraction != item);
		// Entries are trimmed from the tail, which holds the oldest items. With the default limit
		// of 15, a 16th item evicts the oldest one.
		while (recentItems.size() > maxStoredItemsPerUser) {
			recentItems.removeLast();
		}
		delegate.setValue(userName, recentItems);
	}

	/**
	 * Registers an interaction of the user with the given item at the current time.
	 */
	public void registerItemInteraction(String userName, String item) throws StorageException {
		registerItemInteraction(userName, new TimestampedInteraction(System.currentTimeMillis(), item));
	}

	/**
	 * The insertion index computed is an integer from 0 (inclusive) to the list's size (inclusive)
	 *
	 * If the item is already in the user's list with a newer timestamp, we return -1, an invalid index.
	 */
	private static int getIndexToInsert(TimestampedInteraction itemTimestampedInteraction, LinkedList<TimestampedInteraction> recentItems) {
		long itemToInsertTimestamp = itemTimestampedInteraction.timestamp();
		String itemToInsertIdentifier = itemTimestampedInteraction.identifier();
		for(int i = 0; i < recentItems.size(); i++) {
			TimestampedInteraction currentItem = recentItems.get(i);

			// The same item is already stored with a newer timestamp, so the new interaction is not wanted
			if(itemToInsertIdentifier.equals(currentItem.identifier()) && currentItem.timestamp() > itemToInsertTimestamp) {
				return -1;
			}

			// We are in the correct spot (ordered by decreasing timestamp)
			if(itemToInsertTimestamp >= currentItem.timestamp()) {
				return i;
			}
		}
		// The new item is older than everything stored and goes at the end, where the trimming
		// step may remove it right away.
		return recentItems.size();
	}

	/**
	 * Removes a single item from a user's recent interaction list.
	 */
	public void removeItemInteraction(String userName, String identifier) throws StorageException {
		delegate.runLocked(userName, () -> {
			LinkedList<TimestampedInteraction> recentItems = getRecentItemsUnlocked(userName);
			recentItems.removeIf(timestampedInteraction -> identifier.equals(timestampedInteraction.identifier()));
			delegate.setValue(userName, recentItems);
		});
	}

	/**
	 * Returns the list of recently interacted items as a list, ordered so that
	 * the most recent items are at top. If the user has no stored interactions,
	 * an empty list is returned.
	 */
	public List<TimestampedInteraction> getRecentItemsWithTimestamps(String userName) throws StorageException {
		return delegate.computeLocked(userName, () -> getRecentItemsUnlocked(userName));
	}

	/**
	 * Returns the list of recently interacted item identifiers as a list, ordered so that
	 * the most recent items are at top. If the user has no stored interactions,
	 * an empty list is returned.
	 */
	public List<String> getRecentItems(String userName) throws StorageException {
		return getRecentItemsWithTimestamps(userName).stream().map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Method which returns us the list of recent items without locking the {@link #delegate}.
	 */
	private @NonNull LinkedList<TimestampedInteraction> getRecentItemsUnlocked(String userName) throws StorageException {
		// Returns a fresh empty list for unknown users, so callers can modify the result and store
		// it back.
		return Optional.ofNullable(delegate.getValue(userName)).orElse(new LinkedList<>());
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		return delegate.getLastChangeTimestamp();
	}

	@Override
	public IStore getWrappedStore() {
		return delegate.getWrappedStore();
	}
}
