package com.melnevo.index.user;

import com.melnevo.core.utils.TimestampedInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/** A index that manages the recently visited branches for each user. */
@Index(
		name = UserRecentlyInteractedBranchesIndex.NAME,
		options = {EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK}
)
public class UserRecentlyInteractedBranchesIndex extends UserRecentInteractionIndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String NAME = "user-recently-interacted-branches";

	/** Constructor */
	public UserRecentlyInteractedBranchesIndex(IStore store) {
		super(store);
	}



	/**
	 * Gets the last interactions with timestamps stored in this index for the {@link User}, including its full name
	 * and aliases.
	 */
	public List<TimestampedInteraction> getRecentlyInteractedBranchesWithTimestamps(User user) throws StorageException {
		List<TimestampedInteraction> result = new ArrayList<>();
		// Interactions may be stored under the username, the full name or any alias, since commit
		// authors are stored by their name in the log.
		result.addAll(getRecentItemsWithTimestamps(user.getUsername()));
		result.addAll(getRecentItemsWithTimestamps(user.getFullName()));
		for (String alias : user.getAliases()) {
			result.addAll(getRecentItemsWithTimestamps(alias));
		}
		// Sorting newest first before removing duplicates keeps the newest interaction for each
		// branch. The result is not capped, so up to 15 entries per name may come back.
		return removeDuplicatedIdentifierEntries(result.stream().sorted(TimestampedInteraction.TIMESTAMPED_INTERACTION_COMPARATOR.reversed()));
	}

	/**
	 * Gets the last interacted branches stored in this index without timestamps for a whole {@link User}.
	 *
	 * @see #getRecentItemsWithTimestamps(String)
	 */
	public List<String> getRecentlyInteractedBranches(User user) throws StorageException {
		return getRecentlyInteractedBranchesWithTimestamps(user).stream()
				.map(TimestampedInteraction::identifier).toList();
	}

	/**
	 * Registers the passed branch as recently interacted for the passed user.
	 * If the branch was already stored in the index, it will be updated.
	 *
	 * @param userName   The username the item should be associated with
	 * @param branchName The branch to add to the index
	 * @param timestamp  The timestamp in milliseconds.
	 * @throws StorageException When accessing or setting the value in the index fails.
	 */
	public void registerInteractedBranch(String userName, String branchName, long timestamp) throws StorageException {
		registerItemInteraction(userName, new TimestampedInteraction(timestamp, branchName));
	}

	/**
	 * Registers the passed branch as recently interacted for the passed user.
	 * If the branch was already stored in the index, it will be updated.
	 *
	 * @param user       The user whose username the item should be associated with
	 * @param branchName The branch to add to the index
	 * @param timestamp  The timestamp in milliseconds.
	 * @throws StorageException When accessing or setting the value in the index fails.
	 */
	public void registerInteractedBranch(User user, String branchName, long timestamp) throws StorageException {
		// Stores under the username only; reads also look at full name and aliases.
		registerInteractedBranch(user.getUsername(), branchName, timestamp);
	}

	// Keeps the first occurrence of each identifier in stream order. The scan is quadratic in the
	// number of entries.
	private static List<TimestampedInteraction> removeDuplicatedIdentifierEntries(Stream<TimestampedInteraction> interactions) {
		List<TimestampedInteraction> duplicateFreeResult = new ArrayList<>();
		interactions.forEach(interaction -> {
			if (duplicateFreeResult.stream().noneMatch(entry -> entry.identifier().equals(interaction.identifier()))) {
				duplicateFreeResult.add(interaction);
			}
		});
		return duplicateFreeResult;
	}

}
