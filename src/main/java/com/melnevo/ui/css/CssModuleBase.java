package com.melnevo.ui.css;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileExtensionFilter;

/**
 * Base class providing a CSS module for the Melnevo UI. See {@link MelnevoCssModule} for an example.
 */
public abstract class CssModuleBase {

	/** Returns the stylesheet resources */
	public abstract List<File> getFiles();

	/** Returns all CSS files contained in a directory, sorted */
	protected List<File> getCssFilesFromPath(File cssDir) {
		// listFiles returns null if the path is not a readable directory, which the assertion
		// below turns into a failure rather than an empty list.
		File[] files = cssDir.listFiles(new FileExtensionFilter(CSS_EXTENSION));
		CCSMAssert.isNotNull(files);
		// Sorting gives a stable stylesheet order, because the directory listing order is not
		// guaranteed.
		return CollectionUtils.sort(Arrays.asList(files));
	}

	/** The extension of CSS files */
	protected static String CSS_EXTENSION = "css";
}
