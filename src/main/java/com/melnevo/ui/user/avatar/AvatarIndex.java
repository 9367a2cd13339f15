package com.melnevo.ui.user.avatar;

import java.io.IOException;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.SerializationUtils;

/**
 * This index saves for a user name the user's preferred image. The original
 * sized image, as well as a resized version is saved.
 *
 */
@Index(name = AvatarIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class AvatarIndex extends IndexBase implements IGlobalIndex {

	/** Static index name so we can reference it elsewhere. */
	public static final String INDEX_NAME = "avatars";

	/** Secondary key name for the avatar data. */
	private static final String AVATAR_DATA_KEY = "data";

	/** Delimiter between key and secondary key. */
	private static final String SEPARATOR = "|";

	/**
	 * Constructor
	 */
	public AvatarIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets the image for a user name in the desired dimension.
	 */
	public byte[] getImage(String username, EAvatarSize size) throws StorageException {

		// Keys take the form "username|SIZE", so user "bob" at a given size maps to "bob|"
		// followed by that size's enum name.
		String key = getKey(username, size);
		// This can return null when no image has been stored under that key.
		return store.getWithString(key);
	}

	/** Returns the key for a user name and a size */
	private static String getKey(String username, EAvatarSize size) {
		// The enum constant name is used as the secondary key, so renaming a constant orphans
		// images stored under the old name.
		return getKey(username, size.name());
	}

	/** Returns the key for a user name and a secondary key */
	private static String getKey(String username, String secondaryKey) {
		// Nothing escapes the separator, so a user name that itself contains "|" can collide with
		// the key of another user and suffix.
		return username + SEPARATOR + secondaryKey;
	}

	/**
	 * This method will put the supplied avatar for the given user in the store.
	 */
	public void putThumbnail(String username, EAvatarSize size, byte[] image) throws StorageException {

		// An existing image for the same user and size is overwritten.
		String key = getKey(username, size);
		store.putWithString(key, image);
	}

	/**
	 * Returns the {@link AvatarData} for a user name. If the {@link AvatarData}
	 * does not exist, it is created.
	 */
	public AvatarData getAvatarData(String username) throws StorageException {
		// Avatar data shares the key space with the images, under the "data" suffix, so no size
		// constant may be named "data".
		byte[] serializedAvatar = store.getWithString(getKey(username, AVATAR_DATA_KEY));

		try {
			// The cast to AvatarData is unchecked here, which is why a stored object of another
			// type only surfaces as the ClassCastException handled below.
			AvatarData data = StorageUtils.deserialize(serializedAvatar);

			// create data if not existing
			if (data == null) {
				// On first access the default record is created and also persisted, so this getter
				// can write to the store.
				data = new AvatarData(username);
				putAvatarData(data);
			}

			return data;

		} catch (ClassCastException e) {
			// Wrapping the exception means a wrong stored type reaches callers as a storage
			// failure rather than a runtime exception.
			throw new StorageException(e);
		}

	}

	/**
	 * Writes the {@link AvatarData} for the given user name.
	 */
	public void putAvatarData(AvatarData avatarData) throws StorageException {
		try {
			store.putWithString(getKey(avatarData.getUsername(), AVATAR_DATA_KEY),
					SerializationUtils.serializeToByteArray(avatarData));
		} catch (IOException e) {
			// A serialization failure is reported the same way as a storage failure.
			throw new StorageException(e);
		}
	}

}
