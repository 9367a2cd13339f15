package com.melnevo.index.user;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that manages a limited list of the last viewed projects for each user.
 */
@Index(
		name = UserRecentlyViewedProjectsIndex.NAME,
		options = EStorageOption.BACKUP
)
public class UserRecentlyViewedProjectsIndex extends UserRecentInteractionIndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "user-recently-viewed-projects";

	/** Constructor */
	public UserRecentlyViewedProjectsIndex(IStore store) {
		super(store);
	}


	/**
	 * Registers the last viewed project.
	 *
	 * @see #registerItemInteraction(String, String)
	 */
	public void registerProjectViewed(String userName, PublicProjectId projectId) throws StorageException {
		// Stored as the string form of the id; reading back goes through PublicProjectId.of.
		registerItemInteraction(userName, projectId.toString());
	}

	/**
	 * Gets the ids of the recently viewed projects for the user with the given username.
	 *
	 * @see #getRecentItems(String)
	 */
	public List<PublicProjectId> getRecentProjectIds(String userName) throws StorageException {
		// Order stays newest first, as stored in the index.
		return PublicProjectId.of(getRecentItems(userName));
	}
}
