package org.solmerio.engine.index.repository.filesystem;

import java.io.Serializable;

/** Short file meta data for caching. */
public class FileSystemCacheEntry implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1;

	/** Path. */
	private final String path;

	/** File contents. */
	private final byte[] contents;

	/** Last modified date. */
	private final long lastModified;

	/** Constructor. */
	public FileSystemCacheEntry(String path, byte[] contents,
			long lastModified) {
		// The array is stored as given, so the caller must not change it afterwards; a DELETE
		// never builds an entry, so contents here come from a file read.
		this.path = path;
		this.contents = contents;
		this.lastModified = lastModified;
	}

	/** Returns the path. */
	public String getPath() {
		return path;
	}

	/** Returns the contents. */
	public byte[] getContents() {
		return contents;
	}

	/** Returns the last modified date. */
	public long getLastModified() {
		return lastModified;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Only the relative path, which also serves as the file part of the cache key.
		return path;
	}

}
