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
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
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
 * This index provides all metrics based on the issues in a project.
 */
@Index(name = IssueMetricIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP,
		EStorageOption.NO_ROLLBACK })
public class IssueMetricIndex extends SerializationBasedValueIndexBase<IssueMetricDescriptor>
		implements IProjectIndex {

	/** The name of this index */
	public static final String INDEX_NAME = "issue-metrics";

	/** The prefix for metric paths built from the index. */
	public static final String ISSUE_METRIC_PATH_PREFIX = UniformPath.EType.ISSUES.getPrefix();

	/** {@link #ISSUE_METRIC_PATH_PREFIX} followed by the path separator. */
	public static final String ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR = ISSUE_METRIC_PATH_PREFIX
			+ UniformPathUtils.SEPARATOR;

	/** The name of the {@link MetricDirectorySchemaEntry} for all metric. */
	public static final String METRIC_NAME = "Issues";

	/** Constructor. */
	public IssueMetricIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the container info for the given path or <code>null</code> if the
	 * path has no children.
	 */
	public ContainerInfo getContainerInfoForPath(String path) throws StorageException {
		// Names carry the full issue prefix, e.g. "issues/x/y" for a stored key "x/y".
		List<String> names = getNamesForPath(path);
		// A path that is itself a leaf has no children, so null is returned for it as well as for
		// an unknown path.
		if (isEmptyOrContainsExactly(names, path)) {
			return null;
		}

		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(path, name)));
		ContainerInfo container = new ContainerInfo(path);
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			appendContainerEntry(entry.getKey(), entry.getValue(), path, container);
		}
		return container;
	}

	/**
	 * Takes the list of child entries that have the same plain name and appends to
	 * the container either a child element or a child container, depending on
	 * whether there's one actual child with this name, or more. A single child is
	 * referred to by its complete name.
	 */
	private static void appendContainerEntry(String name, List<String> childNames, String path,
			ContainerInfo container) {
		String fullPath = path + UniformPathUtils.SEPARATOR + name;
		// Only a single name that equals path/name is a leaf; a single deeper name such as "a/b/c"
		// under group "b" still becomes a container.
		if (childNames.size() == 1 && childNames.contains(fullPath)) {
			container.insertOrUpdateChildElementWithHash(fullPath, String.valueOf(1));
		} else {
			container.insertOrUpdateChildContainer(fullPath,
					determineCommonPrefix(childNames, fullPath + UniformPathUtils.SEPARATOR));
		}
	}

	/**
	 * Returns whether the given list of names is empty or consists of exactly the
	 * given path.
	 */
	private static boolean isEmptyOrContainsExactly(List<String> names, String path) {
		return names.isEmpty() || names.size() == 1 && names.contains(path);
	}

	/**
	 * Given a list of child paths, this compute a common prefix. If there is only
	 * one child path, that path is returned as the common prefix.
	 */
	private static String determineCommonPrefix(List<String> childNames, String commonPrefix) {
		Set<String> reduced = childNames.stream()
				.map(name -> StringUtils.stripPrefix(name, commonPrefix))
				.collect(Collectors.toSet());

		// Walks all paths up one level at a time until they meet: {"x/y", "x/z"} becomes {"x"}.
		// Paths of unequal depth may need several rounds.
		while (reduced.size() > 1) {
			reduced = reduced.stream().map(UniformPathUtils::getParentPath).collect(Collectors.toSet());
		}

		// After the loop the set holds at most one element, so getAny returns the shared ancestor,
		// or the only path when there was one child.
		return CollectionUtils.getAny(reduced);
	}

	/**
	 * Given a name as retrieved from the underlying store and also the path whose
	 * children is queried, this returns the name of the child. The idea is to
	 * extract the first part of <code>name</code> following <code>queryPath</code>
	 * . This assumes that <code>name</code> starts with <code>queryPath</code>.
	 */
	private static String extractPlainName(String queryPath, String name) {
		name = StringUtils.stripPrefix(name, queryPath);
		name = StringUtils.stripPrefix(name, UniformPathUtils.SEPARATOR);
		// extractProject is used here to take the first segment of the remaining path.
		return UniformPathUtils.extractProject(name);
	}

	/** Returns the resource types of the children of the given path. */
	public Map<String, EResourceType> getChildResourceTypesForPath(String path)
			throws StorageException {
		List<String> names = getNamesForPath(path);
		if (isEmptyOrContainsExactly(names, path)) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> grouped = names.stream()
				.collect(Collectors.groupingBy(name -> extractPlainName(path, name)));
		Map<String, EResourceType> result = new HashMap<>();
		for (Map.Entry<String, List<String>> entry : grouped.entrySet()) {
			String name = path + UniformPathUtils.SEPARATOR + entry.getKey();
			// As in getContainerInfoForPath, a group holding one deeper name is reported as a
			// container, not as FILE.
			if (entry.getValue().size() == 1 && entry.getValue().contains(name)) {
				result.put(name, EResourceType.FILE);
			} else {
				result.put(name, EResourceType.CONTAINER);
			}
		}
		return result;
	}

	/** Returns the resource type of the given path. */
	public EResourceType getResourceTypeForPath(String path) throws StorageException {
		// corner case handling
		if (ISSUE_METRIC_PATH_PREFIX.equals(path)) {
			// The root prefix has no entry of its own; it counts as a container only while the
			// store holds any key.
			if (StorageUtils.listKeys(store).isEmpty()) {
				return EResourceType.UNKNOWN;
			}
			return EResourceType.CONTAINER;
		}

		List<String> names = getNamesForPath(path);
		if (names.isEmpty()) {
			return EResourceType.UNKNOWN;
		}
		if (names.size() == 1 && names.contains(path)) {
			return EResourceType.FILE;
		}
		return EResourceType.CONTAINER;
	}

	/**
	 * Determines all names represented by the keys in the underlying store that
	 * start with the given path.
	 */
	private List<String> getNamesForPath(String path) throws StorageException {
		if (ISSUE_METRIC_PATH_PREFIX.equals(path)) {
			// The bare prefix is mapped to prefix plus separator, so the root lists every key in
			// the store.
			path = ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR;
		}

		if (!path.startsWith(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR)) {
			return Collections.emptyList();
		}

		// Store keys are kept without the "issues/" prefix; it is stripped here and added back to
		// every returned name.
		path = StringUtils.stripPrefix(path, ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR);

		// check if there's a direct entry for that path: if yes, it's a file
		byte[] value = store.getWithString(path);
		if (value != null) {
			return Collections.singletonList(ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR + path);
		}

		// A trailing separator stops "a/b" from matching sibling keys like "a/bc". The empty root
		// path must stay empty to match all keys.
		if (!path.isEmpty()) {
			path = StringUtils.ensureEndsWith(path, UniformPathUtils.SEPARATOR);
		}

		List<String> keys = CollectionUtils
				.map(StorageUtils.listKeysStartingWith(path, store), StringUtils::bytesToString);
		return CollectionUtils.map(keys,
				key -> ISSUE_METRIC_PATH_PREFIX_WITH_SEPARATOR + key);
	}

	/** Returns whether the given path leads to an issue metric. */
	public static boolean isIssueMetricPath(String path) {
		return UniformPathCompatibilityUtil.convert(path).isIssuePath();
	}

	/**
	 * Creates the schema used for writing metrics that are based on issues across
	 * all files.
	 */
	public static MetricDirectorySchema createMetricSchema() {
		MetricDirectorySchema schema = new MetricDirectorySchema();
		schema.addEntry(new MetricDirectorySchemaEntry(IssueMetricIndex.METRIC_NAME,
				"Number of issues matching the criteria", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricValueType.NUMERIC,
				EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL)));
		return schema;
	}

	/** Returns the {@link MetricDirectorySchemaEntry} for the default issue metric. */
	public static MetricDirectorySchemaEntry getNumberOfIssuesDirectorySchemaEntry(
			MetricDirectorySchema issueMetricSchema) {
		// Relies on createMetricSchema adding the issue count as its first entry.
		return issueMetricSchema.getEntry(0); // return the number of issues entry per default
	}
}
