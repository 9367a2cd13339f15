package com.melnevo.index.user;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index which stores which user set which Dashboard as a favorite.
 */
@Index(
		name = UserDashboardFavoritesIndex.NAME,
		options = EStorageOption.BACKUP
)
public class UserDashboardFavoritesIndex extends UserRecentInteractionIndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String NAME = "user-dashboard-favorites";

	/** Constructor */
	public UserDashboardFavoritesIndex(IStore store) {
		// Integer.MAX_VALUE lifts the per-user cap so no favorite is ever trimmed, unlike the
		// default of 15 in the base class.
		super(store, Integer.MAX_VALUE);
	}

	/** Sets a dashboard to be a favorite of the provided user */
	public void setDashboardFavorite(String userName, String dashboardName) throws StorageException {
		// Setting an existing favorite again moves it to the front with a new timestamp and leaves
		// a single entry.
		registerItemInteraction(userName, dashboardName);
	}

	/** Unsets a dashboard from being a favorite of the provided user */
	public void unsetDashboardFavorite(String userName, String dashboardName) throws StorageException {
		removeItemInteraction(userName, dashboardName);
	}

	/** Renames a stored dashboard favorite for the provided user */
	public void renameDashboardFavorite(String userName, String oldName, String newName) throws StorageException {
		// Without a stored old name nothing is written, so renaming a dashboard that is not a
		// favorite adds none.
		Set<String> favorites = getDashboardFavorites(userName);
		if (favorites.contains(oldName)) {
			removeItemInteraction(userName, oldName);
			// The new name gets the current time, so the renamed favorite moves to the front of
			// the stored order.
			registerItemInteraction(userName, newName);
		}
	}

	/** Gets the dashboard names of dashboards which are set to be favorites of the provided user */
	public Set<String> getDashboardFavorites(String userName) throws StorageException {
		// The set drops the recency order kept by the index.
		return new HashSet<>(getRecentItems(userName));
	}
}
