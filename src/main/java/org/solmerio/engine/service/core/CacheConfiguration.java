package org.solmerio.engine.service.core;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This class offers methods to configure caching of services.
 */
public class CacheConfiguration {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** the singleton instance */
	private static CacheConfiguration instance;

	/** Whether the in-memory service cache is disabled. */
	private boolean disableServiceCache = false;

	/** Creates a new instance. */
	private CacheConfiguration() {
		// The path is relative to the process working directory.
		File propertiesFile = new File("config/cache.properties");
		// Without the file, disableServiceCache keeps its default false, so caching stays on.
		if (!FileSystemUtils.isReadableFile(propertiesFile)) {
			// The properties file is optional.
			return;
		}

		try {
			Properties properties = FileSystemUtils
					.readPropertiesFile(propertiesFile);
			// parseBoolean gives false for a missing key or any value other than "true" (case
			// ignored). Only an explicit true disables the cache.
			disableServiceCache = Boolean
					.parseBoolean(properties.getProperty("disableMemoryCache"));
		} catch (IOException e) {
			LOGGER.error("Error while trying to read compiler config from "
					+ propertiesFile + ": " + e.getMessage(), e);
		}
	}

	/** Returns the singleton instance of this class. */
	public static synchronized CacheConfiguration getInstance() {
		if (instance == null) {
			// Created once per process, so later edits to the file take effect only through
			// setDisableServiceCache.
			instance = new CacheConfiguration();
		}

		return instance;
	}

	/** Returns whether the service cache is disabled by the configuration. */
	public synchronized boolean isServiceCacheDisabled() {
		return disableServiceCache;
	}

	/**
	 * Helper method for services that write some files to disk, that should be
	 * retrieved as content of the responses.
	 *
	 * @param bundleContextFactory
	 *          provides access to the bundle context.
	 * @param resourcePath
	 *          file for which a {@link File} return type is expected, in the
	 *          bundle context specified through {@code bundleContextFactory}.
	 * @return {@code null} if it is not possible to return a valid file,
	 *         otherwise the path to the resource, as matching the bundle
	 *         context's resource manager.
	 */
	public static File determineFileForResource(
			Supplier<BundleContextBase> bundleContextFactory, String resourcePath) {
		BundleContextBase bundleContext = bundleContextFactory.get();
		if (bundleContext == null) {
			// We are probably not running the full service, so we cannot
			// determine this file.
			return null;
		}

		File file = bundleContext.getResourceManager().getResourceAsFile(
				resourcePath);
		// Callers get either a readable non-directory file or null.
		if (!file.canRead() || file.isDirectory()) {
			return null;
		}
		return file;
	}

	/** Allows to set if the service cache is disabled in this server instance. */
	public synchronized void setDisableServiceCache(boolean disableServiceCache) {
		this.disableServiceCache = disableServiceCache;
	}

}
