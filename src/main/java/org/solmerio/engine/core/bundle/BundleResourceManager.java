package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/** Gives access to the resources of a bundle, which are files below its resources directory. */
public class BundleResourceManager {

	/** The bundle. */
	private final BundleInfo bundleInfo;

	/** Constructor. */
	public BundleResourceManager(BundleInfo bundleInfo) {
		this.bundleInfo = bundleInfo;
	}

	/**
	 * Returns the file of the resource with the given path (relative to the resources directory,
	 * with / as separator). The file need not exist.
	 */
	public File getResourceAsFile(String path) {
		return new File(bundleInfo.getResourcesDirectory(), path);
	}

	/** Returns the absolute path of the resource with the given path. */
	public String getAbsoluteResourcePath(String path) {
		return getResourceAsFile(path).getAbsolutePath();
	}

	/**
	 * Opens the resource with the given path for reading.
	 *
	 * @throws FileNotFoundException
	 *             if the resource does not exist or cannot be read.
	 */
	public InputStream getResourceAsStream(String path) throws FileNotFoundException {
		return new FileInputStream(getResourceAsFile(path));
	}
}
