package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A file whose path is canonical. The canonical path is determined on construction, so
 * {@link #getCanonicalPath()} does not throw.
 */
public class CanonicalFile extends File {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Creates the canonical file for the given file. */
	public CanonicalFile(File file) throws IOException {
		super(file.getCanonicalPath());
	}

	/** Creates the canonical file for the given path. */
	public CanonicalFile(String path) throws IOException {
		this(new File(path));
	}

	/** Creates the canonical file for the given child of the given directory. */
	public CanonicalFile(File parent, String child) throws IOException {
		this(new File(parent, child));
	}

	/** Returns the path, which is already canonical. */
	@Override
	public String getCanonicalPath() {
		return getPath();
	}

	/** Returns the parent directory or null if there is none. */
	@Override
	public CanonicalFile getParentFile() {
		File parent = super.getParentFile();
		if (parent == null) {
			return null;
		}
		try {
			return new CanonicalFile(parent);
		} catch (IOException e) {
			throw new AssertionError("The parent of a canonical path must be canonical: " + parent, e);
		}
	}

	/** Returns whether this is an existing, readable file (no directory). */
	public boolean isReadableFile() {
		return isFile() && canRead();
	}
}
