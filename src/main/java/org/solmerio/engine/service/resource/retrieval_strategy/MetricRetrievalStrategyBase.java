/*
 * Holds the project storage, global storage and user that concrete metric retrieval strategies
 * need for their lookups. It also gives them two static helpers: one turns a uniform path into the
 * string key used for index reads, and one rejects a missing or empty prefix list before any index
 * is opened.
 */
package org.solmerio.engine.service.resource.retrieval_strategy;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public class MetricRetrievalStrategyBase {

	protected final ProjectStorageSystem projectStorageSystem;
	protected final GlobalStorageSystem globalStorageSystem;
	protected final User currentUser;

	public MetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem, User currentUser) {
		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.currentUser = currentUser;
	}

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Removes a trailing slash from the path's string form, for example "src/a/" becomes "src/a".
	 */
	protected static String stripPath(UniformPath uniformPath) {
		return StringUtils.stripSuffix(uniformPath.toString(), "/");
	}

	protected static void ensureNotNullOrEmpty(List<String> uniformPathPrefixes) {
		// A null list and an empty list are treated the same. The failure is logged and then
		// raised as an AssertionError, an Error, so catch blocks for StorageException or Exception
		// do not catch it.
		if (uniformPathPrefixes == null || uniformPathPrefixes.isEmpty()) {
			LOGGER.error("No uniform path prefixes to retrieve metric entries provided");
			throw new AssertionError("The list of uniform path prefixes to obtain metric entries must not be empty.");
		}
	}
}
