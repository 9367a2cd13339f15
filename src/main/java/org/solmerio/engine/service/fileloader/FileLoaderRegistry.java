package org.solmerio.engine.service.fileloader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Central registry for loaders that can be used to try and load a file
 * specified by the user. Different types of input mechanisms (e.g., plain text
 * input, file upload) need different file loaders. However most specifications
 * that can be uploaded fall into a small number of categories, e.g. ZIPs, SVG
 * files.<br>
 * <br>
 * This registry maps file extensions to loaders.
 */
public class FileLoaderRegistry {

	/**
	 * Singleton instance.
	 */
	private final static FileLoaderRegistry INSTANCE = new FileLoaderRegistry();

	/**
	 * Singleton constructor.
	 */
	private FileLoaderRegistry() {
	}

	/** Get the singleton instance. */
	public static FileLoaderRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Map storing a mapping from a file extension (lower case) to a file
	 * loader.
	 */
	private final Map<String, Class<? extends IFileLoader>> fileLoaders = new HashMap<String, Class<? extends IFileLoader>>();

	/** Register a new file loader. */
	public void registerFileLoader(String extension,
			Class<? extends IFileLoader> loaderClass) {
		// Keys are lower-cased so lookups are case-insensitive; a second registration differing
		// only in case is a duplicate.
		extension = extension.toLowerCase();
		if (fileLoaders.containsKey(extension)) {
			// Duplicate extensions are reported through an assertion, and the put below then
			// replaces the earlier loader.
			CCSMAssert.fail("Another file loader has been registered for extension '"
					+ extension + "':" + fileLoaders.get(extension).getName());
		}
		fileLoaders.put(extension, loaderClass);
	}

	/** Gets a loader for a given file extension or null if none is found. */
	private Class<? extends IFileLoader> getFileLoader(String extension) {
		// Lookup must lower-case too, to match the registration keys.
		return fileLoaders.get(extension.toLowerCase());
	}

	/** Get instance of file loader for given file. */
	public IFileLoader getFileLoader(File file, Logger logger) {
		try {
			// A file without extension gets the empty one, for which no loader is registered.
			String fileExtension = StringUtils.emptyIfNull(FileSystemUtils.getFileExtension(file.getName()));
			Class<? extends IFileLoader> loaderClass = getFileLoader(fileExtension);
			if (loaderClass != null) {
				// Each call builds a new loader, which needs an accessible no-argument
				// constructor.
				return loaderClass.newInstance();
			}
		} catch (InstantiationException | IllegalAccessException e) {
			logger.error("Could not instantiate loader.", e);
		}
		// Reached both when no loader is registered and when instantiation failed, so callers must
		// handle null.
		logger.error("Could not find a loader for file: " + file);
		return null;
	}
}
