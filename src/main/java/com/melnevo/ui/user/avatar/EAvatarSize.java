package com.melnevo.ui.user.avatar;

import java.util.Arrays;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Available avatar sizes. */
public enum EAvatarSize {

	/** The original image. */
	ORIGINAL(-1),
	/** Tiny avatars. */
	TINY(50),
	/** Small avatars. */
	SMALL(100),
	/** Medium avatars. */
	MEDIUM(200),
	/** Large avatars. */
	LARGE(300);

	/** The size. */
	private final int size;

	/** The maximum size. */
	public static final int MAX_SIZE;

	/** Constructor. */
	EAvatarSize(int size) {
		this.size = size;
	}

	/** Returns the size. */
	public int getSize() {
		return size;
	}

	/** Returns whether this is a thumbnail. */
	public boolean isThumbnail() {
		// Only ORIGINAL has a negative size, so it is the only size that is not a thumbnail.
		return size > 0;
	}

	static {
		// MAX_SIZE is the size of the last constant, so the constants must stay sorted by
		// ascending size; with the current list it is 300.
		MAX_SIZE = CollectionUtils.getLast(Arrays.asList(EAvatarSize.values()))
				.getSize();
	}
}
