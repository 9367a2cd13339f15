package org.solmerio.engine.index.issue;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.ContainerInfo;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Index containing metrics on issues, stored by issue path.
 */
@Index(name = IssueMetricIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class IssueMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor>
		implements IProjectIndex {

	/**
	 * Name of the index.
	 */
	public static final String INDEX_NAME = "issue-metrics";

	/**
	 * Prefix of paths for this metric, taken from the issue path type.
	 */
	public static final String ISSUE_METRIC_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/** Slash-ended path prefix of the metric. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = ISSUE_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** Name of the metric. */
	public static final String METRIC_NAME = "Issues";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/**
	 * If there are no issues within this path, return null - otherwise, return
	 * full container info, i.e. including issues that are 1 level further down.
	 */
	public ContainerInfo getContainerInfoForPath(String uniformPath) throws StorageException {
		List<String> names = getNamesForPath(uniformPath);

		// A query path that is itself the only issue has no children, so it is not a container.
		if (isEmptyOrContainsExactly(names, uniformPath)) {
			return null;
		}

		// Names are grouped by their first segment below the query path. For example, under
		// "issues/a", the names a/b and a/b/c both group under "b".
		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(uniformPath, name)));
		ContainerInfo container = new ContainerInfo(uniformPath);
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			appendContainerEntry(entry.getKey(), entry.getValue(), uniformPath, container);
		}

		return container;
	}

	/**
	 * Appends a container entry to the container info, i.e. a child container or a
	 * child issue.
	 */
	private static void appendContainerEntry(String name, List<String> childNames, String uniformPath,
			ContainerInfo container) {
		String fullPath = uniformPath + UniformPathUtils.SEPARATOR + name;
		// A group is one issue only if its single member is exactly the child path; otherwise it
		// is a child container.
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			container.insertOrUpdateChildElementWithHash(fullPath, "1");
		} else {
			container.insertOrUpdateChildContainer(fullPath,
					determineCommonPrefix(childNames, fullPath + UniformPathUtils.SEPARATOR));
		}
	}

	/**
	 * Returns whether a set of names is either empty or contains only a single
	 * element with the same name as the given container.
	 */
	private static boolean isEmptyOrContainsExactly(List<String> names, String containerPath) {
		return names.isEmpty() || (names.size() == 1 && names.contains(containerPath));
	}

	/**
	 * Strips the given prefix from all full paths and then replaces them by their
	 * parent paths until at most one distinct path remains, which is returned.
	 */
	private static String determineCommonPrefix(List<String> fullPaths, String commonPrefix) {
		Set<String> reduced = fullPaths.stream().map(full -> StringUtils.stripPrefix(full, commonPrefix))
				.collect(Collectors.toSet());
		// Paths are cut back one level at a time until they agree. For example, {x/y, x/z} becomes
		// {x}, and {x, y} becomes {""}, a single shared value.
		while (reduced.size() > 1) {
			reduced = reduced.stream().map(UniformPathUtils::getParentPath).collect(Collectors.toSet());
		}
		return CollectionUtils.getAny(reduced);
	}

	/** Extracts the children's plain names relative to the given parent path. */
	private static String extractPlainName(String uniformPath, String absoluteName) {
		return UniformPathUtils.extractProject(stripOffQueryPathAndSeparator(absoluteName, uniformPath));
	}

	/**
	 * Given an absolute path that contains the given path, strip off the path and
	 * any trailing separator.
	 */
	private static String stripOffQueryPathAndSeparator(String absoluteName, String uniformPath) {
		String adjustedName = absoluteName;
		// The query path and then one separator are removed, leaving a path relative to the query.
		adjustedName = StringUtils.stripPrefix(adjustedName, uniformPath);
		return StringUtils.stripPrefix(adjustedName, UniformPathUtils.SEPARATOR);
	}

	/** Returns the resource types of the children of the given path, keyed by full child path. */
	public Map<String, EResourceType> getChildResourceTypesForPath(String uniformPath) throws StorageException {
		return getChildResourceTypesForPath(uniformPath, true);
	}

	/**
	 * Returns the resource types of the children of the given path, keyed by full
	 * or relative child path.
	 */
	public Map<String, EResourceType> getChildResourceTypesForPath(String uniformPath, boolean useFullChildPaths)
			throws StorageException {
		List<String> names = getNamesForPath(uniformPath);

		if (isEmptyOrContainsExactly(names, uniformPath)) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(uniformPath, name)));

		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			String name = entry.getKey(); 
			if (useFullChildPaths) {
				name = uniformPath + UniformPathUtils.SEPARATOR + entry.getKey();
			}
			
			// A group with one member is reported as a file even if that member lies deeper than
			// the direct child.
			if (entry.getValue().size() == 1) {
				result.put(determineCorrectEntryName(entry.getValue().get(0), uniformPath, useFullChildPaths), EResourceType.FILE);
			} else {
				result.put(name, EResourceType.CONTAINER);
			}
		}

		return result;
	}

	/** Simple helper method to extract the correct path */
	private static String determineCorrectEntryName(String fullIssuePath, String uniformPath, boolean useFullChildPaths) {
		if (useFullChildPaths) {
			return fullIssuePath;
		}
		
		return stripOffQueryPathAndSeparator(fullIssuePath, uniformPath);
	}

	/**
	 * Returns the type of the resource identified by the given full name. This will
	 * be {@link EResourceType#CONTAINER} if any other full UIDs exist that have the
	 * given uid as a prefix, {@link EResourceType#FILE} if only one such full UID
	 * exists that is equal to the given UID, or {@link EResourceType#UNKNOWN} if no
	 * such full UID exists.
	 */
	public EResourceType getResourceTypeForPath(String uniformPath) throws StorageException {
		List<String> names;
		// The issues root counts as a container whenever the store holds any key at all.
		if (ISSUE_METRIC_PATH_PREFIX.equals(uniformPath)) {
			if (StorageUtils.listKeys(store).isEmpty()) {
				return EResourceType.UNKNOWN;
			}

			return EResourceType.CONTAINER;
		}

		names = getNamesForPath(uniformPath);
		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		}
		// The path is a file only if it is the single match itself.
		if (names.size() == 1 && names.contains(uniformPath)) {
			return EResourceType.FILE;
		}

		return EResourceType.CONTAINER;
	}

	/**
	 * Returns the list of all full UIDs that have the given UID as a prefix with a
	 * path separator, unless this is also a full UID, and then this is returned.
	 * This means for the list of: a/b a/b/c a/d and queries of: a : returns
	 * a/b,a/b/c,a/d a/b : returns a/b,a/b/c a/c : returns nothing a/d : returns a/d
	 */
	private List<String> getNamesForPath(String uniformPath) throws StorageException {
		// The bare root prefix is normalized so that the startsWith check below accepts it.
		if (ISSUE_METRIC_PATH_PREFIX.equals(uniformPath)) {
			uniformPath = ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR;
		}

		if (!uniformPath.startsWith(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR)) {
			return Collections.emptyList();
		}

		// Store keys have no issues prefix. The trailing separator keeps "a" from matching "ab";
		// an empty remainder lists every key.
		String pathWithSlash = StringUtils.stripPrefix(uniformPath, ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);
		if (!pathWithSlash.isEmpty()) {
			pathWithSlash = StringUtils.ensureEndsWith(pathWithSlash, UniformPathUtils.SEPARATOR);
		}

		List<String> keys = CollectionUtils.map(StorageUtils.listKeysStartingWith(pathWithSlash, store),
				StringUtils::bytesToString);
		// Keys are turned back into full issue paths by adding the prefix again.
		List<String> names = CollectionUtils.map(keys, key -> ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR + key);

		if (names.isEmpty()) {
			// if nothing starts with this name, check for exact key
			if (!uniformPath.equals(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR)
					&& getValue(StringUtils.stripSuffix(pathWithSlash, UniformPathUtils.SEPARATOR)) != null) {
				return Collections.singletonList(uniformPath);
			}

			return Collections.emptyList();
		}

		return names;
	}

	/** Returns whether the given uniform path is an issue path. */
	public static boolean isIssueMetricPath(String uniformPath) {
		return UniformPathCompatibilityUtil.convert(uniformPath).isIssuePath();
	}

	/**
	 * Helper method to create a single {@link MetricDirectorySchema} containing information about the
	 * {@value #METRIC_NAME}-entry.
	 */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema metricSchema = new MetricDirectorySchema();
		metricSchema.addEntry(new MetricDirectorySchemaEntry(METRIC_NAME, "Number of issues matching the criteria",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
		return metricSchema;
	}

	/**
	 * Convenience method for retrieving the issue entry in a {@link MetricDirectorySchema}, which is
	 * the entry at position 0.
	 */
	public static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(MetricDirectorySchema metricSchema) {
		// Relies on the Issues entry being the first one added, as createMetricSchema does.
		return metricSchema.getEntry(0);
	}
}
