package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This is the index used to store {@link UserGroup}s.
 */
@Index(name = UserGroupIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserGroupIndex extends SerializationBasedValueIndexBase<UserGroup>
		implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "user-groups";

	/** {@inheritDoc} */
	public UserGroupIndex(IStore store) {
		super(store);
	}

	/**
	 * Retrieves the user groups which are assigned to the given user. Groups
	 * not found in the index are skipped.
	 */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		// Missing groups come back as null from getValues and are dropped, so the result may be
		// shorter than the user's group id set.
		return CollectionUtils.filter(
				getValues(new ArrayList<>(user.getGroupIds())), (UserGroup group) -> group != null);
	}

	/** Stores the given group under its name. */
	public void put(UserGroup group) throws StorageException {
		// Keyed by name, so storing a group with an existing name replaces that group.
		setValue(group.getName(), group);
	}
}
