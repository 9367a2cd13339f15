package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;

/**
 * {@link FileFilter} that accepts directories only.
 */
public class DirectoryOnlyFilter implements FileFilter {

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isDirectory();
	}
}
