package com.melnevo.ui.user.avatar;

import java.io.IOException;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/** Maps usernames to profile images and store image crop information. */
@Index(name = AvatarIndex.INDEX_NAME, options = {
		EStorageOption.BACKUP })
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "avatars";

	/** Key for data instance. */
	private static final String AVATAR_DATA_KEY = "data";

	/** Separator used when building compound keys. */
	private static final String SEPARATOR = "|";

	/** Constructor. */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/** Returns the avatar for the given user and size. */
	public byte[] getImage(String username, EAvatarSize size)
			throws StorageException {
		String key = getKey(username, size);
		// This returns null when nothing is stored under the key, which callers treat as having no
		// image.
		return store.getWithString(key);
	}

	/** Returns the store key for the given user and size. */
	private static String getKey(String username, EAvatarSize size) {
		return getKey(username, size.name());
	}

	/** Returns the store key for the given username and secondary part. */
	private static String getKey(String username, String secondaryPart) {
		// Keys have the form "user|SIZE" or "user|data". A username that contains "|" could
		// produce keys that overlap with another user's keys.
		return username + SEPARATOR + secondaryPart;
	}

	/** Stores the avatar for the given user and size. */
	public void putThumbnail(String username, EAvatarSize size, byte[] image)
			throws StorageException {
		String key = getKey(username, size);
		store.putWithString(key, image);
	}

	/**
	 * Returns the {@link AvatarData} instance for the given user. If not
	 * available yet, it is created and stored.
	 */
	public AvatarData getAvatarData(String username) throws StorageException {
		// A missing entry yields null, which is expected to deserialize to null and so create a
		// fresh AvatarData.
		byte[] serializedAvatar = store.getWithString(
				getKey(username, AVATAR_DATA_KEY));
		try {
			AvatarData data = (AvatarData) StorageUtils.deserialize(
					serializedAvatar);
			if (data == null) {
				data = new AvatarData(username);
				// Default data is saved right away, so a second call returns the same stored
				// state.
				putAvatarData(data);
			}
			return data;
		} catch (ClassCastException e) {
			// A stored value of some other type is reported as a storage error rather than a cast
			// failure.
			throw new StorageException(e);
		}
	}

	/** Stores the given {@link AvatarData} instance. */
	public void putAvatarData(AvatarData avatarData) throws StorageException {
		try {
			store.putWithString(getKey(avatarData.getUsername(), AVATAR_DATA_KEY),
					SerializationUtils.serializeToByteArray(avatarData));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}
}
