package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * {@link FileFilter} that accepts the regular files with a given extension (compared ignoring
 * case); directories are not accepted.
 */
public class FileExtensionFilter implements FileFilter {

	/** The accepted file name suffix (a dot and the extension), in lower case. */
	private final String suffix;

	/** Constructor. The extension is given without the leading dot, e.g. "xml". */
	public FileExtensionFilter(String extension) {
		suffix = "." + extension.toLowerCase(Locale.ROOT);
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(File file) {
		return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(suffix);
	}
}
