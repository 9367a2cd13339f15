/*
 * Keeps one long value per key in a backed-up global index, adding nothing beyond its base class;
 * the activity history service reads all its values as last-activity timestamps in milliseconds.
 */
package org.solmerio.engine.service.user;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.LongIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Maps usernames to their last activity times.
 */
@Index(name = UserLastActivityIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserLastActivityIndex extends LongIndex implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-last-activity";

	/** Constructor */
	public UserLastActivityIndex(IStore store) {
		super(store);
	}

}
