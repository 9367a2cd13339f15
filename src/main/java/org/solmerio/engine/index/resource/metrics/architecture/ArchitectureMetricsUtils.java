package org.solmerio.engine.index.resource.metrics.architecture;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Contains utility methods for dealing with architecture artifact paths. Some
 * of these methods might not make sense to generalize (such as removing the
 * architecture path prefix), but are thereby available outside of metrics
 * indices.
 */
public class ArchitectureMetricsUtils {

	/** Constant for the root path to architectures */
	public static final String ROOT_PATH_TO_ARCHITECTURES = "-architectures-";

	/** Segment in architecture path to component-to-file edges */
	public static final String COMPONENT_TO_FILE_SEGMENT = "-src-";

	/** Separator for conversion to minimal uniform path of leaf */
	public static final String COMPONENT_TO_FILE_SEPARATOR = "/"
			+ COMPONENT_TO_FILE_SEGMENT + "/";

	/** Returns if a uniform path is an architecture artifact. */
	public static boolean isArchitectureArtifactPath(String uniformPath) {
		// Plain prefix test; any string beginning with the architectures root counts, including
		// one without a trailing separator.
		return uniformPath.startsWith(ROOT_PATH_TO_ARCHITECTURES);
	}

	/**
	 * Removes the architecture path prefix while keeping the component structure
	 * intact. This results in the longest code-root-relative path matching the
	 * pattern from the leaf component. Returned paths do not start with a
	 * {@link UniformPathConstants#SEPARATOR}.
	 */
	public static String removeArchitecturePathPrefix(String uniformPath) {
		// A path ending in the separator has nothing after it, so it is returned unchanged instead
		// of as an empty string.
		if (uniformPath.endsWith(COMPONENT_TO_FILE_SEPARATOR)) {
			return uniformPath;
		}
		String pathWithoutArchitecturePrefix = getPathAfterSeparator(
				uniformPath, COMPONENT_TO_FILE_SEPARATOR);
		// Cut at the first occurrence of the separator, e.g. "-architectures-/A/-src-/x/y.java"
		// becomes "x/y.java".
		if (pathWithoutArchitecturePrefix != null) {
			return pathWithoutArchitecturePrefix;
		}
		return uniformPath;
	}

	/** @see #removeArchitecturePathPrefix(String) */
	public static UniformPath removeArchitecturePathPrefix(
			UniformPath uniformPath) {
		// Non-architecture paths pass through unchanged, and the rest are resolved against the
		// code root.
		if (!uniformPath.isArchitecturePath()) {
			return uniformPath;
		}
		return UniformPath.codeRoot().resolve(
				uniformPath.getSubPathAfter(COMPONENT_TO_FILE_SEGMENT));
	}

	/** Returns the path after the separator segment. */
	private static String getPathAfterSeparator(String uniformPath,
			String separator) {
		int separatorIndex = uniformPath.indexOf(separator);
		if (separatorIndex != -1) {
			return uniformPath.substring(separatorIndex + separator.length());
		}
		return null;
	}

	/**
	 * Creates a direct component to file path from a component path and a
	 * minimal source file path.
	 */
	public static String getCombinedPath(String currentComponentPath,
			String srcFilePath) {
		return currentComponentPath + COMPONENT_TO_FILE_SEPARATOR + srcFilePath;
	}

	/**
	 * Returns a map from the mapped uniform paths to the architecture paths of
	 * all mappings starting with the given architecture path. Logs a warning
	 * if a uniform path is mapped by more than one architecture path.
	 */
	public static Map<String, String> getRecursivePathMappings(
			MetricsToArchitectureMetricsMappingIndex index,
			String architecturePath, ILogger logger) throws StorageException {
		List<String> mappings = index.getMappingsStartingWith(architecturePath);
		Map<String, String> result = new HashMap<>();

		// add mappings and warn on duplicates
		for (String mapping : mappings) {
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String uniformPath = splitResult[1];
			String architectureMappingPath = splitResult[0];
			// Later mappings overwrite earlier ones, so for a duplicate the last architecture path
			// in scan order is kept and the earlier one is only logged.
			String oldValue = result.put(uniformPath, architectureMappingPath);
			if (oldValue != null) {
				logger.warn("Duplicate architecture path for source path "
						+ removeArchitecturePathPrefix(architectureMappingPath)
						+ ": [" + oldValue + ", " + architectureMappingPath
						+ "]");
			}
		}
		return result;
	}

	/**
	 * Returns a set of all leaf paths for the given architecture path. If no
	 * mappings exist and the path is a component-to-file path, the path with
	 * the architecture prefix removed is returned.
	 */
	public static Set<String> getLeafPaths(
			MetricsToArchitectureMetricsMappingIndex mappingIndex,
			String architecturePath) throws StorageException {
		List<String> mappings = mappingIndex
				.getMappingsStartingWith(architecturePath);
		Set<String> mappedUniformPaths = new HashSet<>();

		for (String mapping : mappings) {
			String[] splitResult = MetricsToArchitectureMetricsMappingIndex.splitMapping(mapping);
			String mappedArchitecturePath = splitResult[0];
			if (mappedArchitecturePath.equals(architecturePath)
					|| architecturePath.endsWith("/")
					|| mappedArchitecturePath.startsWith(architecturePath + "/")) {
				mappedUniformPaths.add(splitResult[1]);
			}
		}

		// A leaf component-to-file path with no mappings stands for a single file, recovered by
		// stripping the architecture prefix.
		if (mappedUniformPaths.isEmpty()) {
			if (architecturePath
					.contains(ArchitectureMetricsUtils.COMPONENT_TO_FILE_SEPARATOR)) {
				String uniformPath = ArchitectureMetricsUtils
						.removeArchitecturePathPrefix(architecturePath);
				return CollectionUtils.asHashSet(uniformPath);
			}
			return CollectionUtils.emptySet();
		}
		return mappedUniformPaths;
	}

	/**
	 * Returns the source paths for the given uniform path. For architecture
	 * paths these are the leaf paths from the mapping index, otherwise the
	 * uniform path itself.
	 */
	public static Set<String> getArchitectureFreeSourcePaths(
			String uniformPath, SchemaAwareStorageSystem projectStorageSystem,
			HistoryAccessOption accessOption) throws StorageException {
		if (isArchitectureArtifactPath(uniformPath)) {
			MetricsToArchitectureMetricsMappingIndex mappingIndex = projectStorageSystem
					.openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class,
							accessOption);
			return getLeafPaths(mappingIndex, uniformPath);
		}
		return CollectionUtils.asHashSet(uniformPath);
	}

}
