package com.melnevo.index.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index which stores the preferences of each user regarding their event announcement preferences.
 */
@Index(
		name = UserEventAnnouncementPreferencesIndex.NAME,
		options = EStorageOption.BACKUP
)
public class UserEventAnnouncementPreferencesIndex extends UserRecentInteractionIndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "user-event-announcement-preferences";

	/** Constructor */
	public UserEventAnnouncementPreferencesIndex(IStore store) {
		// Uses the default cap of 15, so once a user hides more than 15 events the oldest hidden
		// ones show again.
		super(store);
	}

	/** Hides an event with the provided event id for the provided user name */
	public void hideEventForUser(String userName, String eventId) throws StorageException {
		// Hiding an event twice keeps one entry and only renews its timestamp.
		registerItemInteraction(userName, eventId);
	}

	/** Gets the event ids hidden by the provided user name */
	public Set<String> getHiddenEventsForUser(String userName) throws StorageException {
		return new HashSet<>(getRecentItems(userName));
	}
}
