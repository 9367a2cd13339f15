package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * This class provides some utility methods which are used by the resource services.
 */
public class ResourceServiceUtil {

	/**
	 * Determines the type of a path using a container index. This assumes that the containerIndex is for the same
	 * version and system as the path. Returns UNKNOWN if the resource is not found.
	 */
	public static EResourceType getResourceType(String path, ContainerIndex containerIndex) throws StorageException {
		// The cleaned path is used only for the root check; the parent lookup and the hash lookup
		// below use the raw path, so both forms need to match the index keys.
		String cleanPath = UniformPathUtils.cleanPath(path);
		
		// root is always a container
		if(cleanPath.equals(UniformPathUtils.SEPARATOR) || cleanPath.isEmpty()) {
			return EResourceType.CONTAINER;
		}
		
		String parentPath = UniformPathUtils.getParentPath(path);
		ContainerInfo parentInformation = containerIndex.getValue(parentPath);
		// A type is known only when the parent lists the path with a hash, so a path that is
		// absent from its parent is UNKNOWN even if it has its own entry.
		if (parentInformation == null || parentInformation.getHash(path) == null) {
			// container does not exist
			return EResourceType.UNKNOWN;
		}
		
		if(parentInformation.childIsAContainer(path)) {
			return EResourceType.CONTAINER;
		}
		
		// everything else is a file
		return EResourceType.FILE;
	}
	
	/**
	 * Filters out incomplete entries from a list and returns a list of only complete entries
	 */
	public static List<MetricDirectoryEntry> filterIncompleteEntries(List<MetricDirectoryEntry> directoryEntries,
			ILogger logger) {
		List<MetricDirectoryEntry> result = new ArrayList<MetricDirectoryEntry>();
		// Only the first incomplete entry is logged, to keep the log short; every incomplete entry
		// is still dropped.
		boolean missingEntryWasLogged = false;
		for (MetricDirectoryEntry entry : directoryEntries) {
			if (entry.isIncomplete()) {
				if (!missingEntryWasLogged && logger != null) {
					logger.error("Encountered incomplete entry: " + entry.getUniformPath());
					missingEntryWasLogged = true;
				}
			} else {
				result.add(entry);
			}
		}
		return result;
	}
	
	/**
	 * Returns a filtered list. The filter removes all entries with children and incomplete entries from the list 
	 */
	public static List<MetricDirectoryEntry> extractCompleteLeaves(List<MetricDirectoryEntry> completeList, ILogger logger) {
		List<MetricDirectoryEntry> leaves = new ArrayList<MetricDirectoryEntry>();

		for (MetricDirectoryEntry entry : completeList) {
			if (!entry.hasChildren()) {
				leaves.add(entry);
			}
		}

		// Leaves are picked first and the completeness filter runs after, so incomplete entries
		// with children are dropped without being logged.
		return filterIncompleteEntries(leaves, logger);
	}
}
