package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapNodeBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.issue.IssueMetricIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class consolidates all functionality of the different tree map builders.
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/**
	 * Nodes whose area is less than this threshold are ignored
	 */
	public static final double NODE_SIZE_THRESHOLD = 0.00001;

	/** Metric directory index */
	protected MetricDirectoryIndex metricDirectoryIndex;

	/** Metric directory schema */
	protected MetricDirectorySchema metricDirectorySchema;

	/**
	 * Set only by the issue metric constructor; needed for issue metric paths.
	 */
	protected IssueMetricIndex issueMetricIndex;

	/**
	 * Used to load the entry of each issue metric path.
	 */
	protected IMetricEvaluationContext metricEvaluationContext;

	/** History access option used when reading issue metric entries */
	protected HistoryAccessOption historyAccessOption;

	/** Index of metric used for calculating the area of a large rectangle */
	protected int areaMetricIndex;

	/** Constructor with all parameters. */
	protected TreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, HistoryAccessOption historyAccessOption) {
		this.metricDirectoryIndex = metricDirectoryIndex;
		this.metricDirectorySchema = metricDirectorySchema;
		this.areaMetricIndex = areaMetricIndex;
		this.historyAccessOption = historyAccessOption;
	}

	/**
	 * Leaves the metric directory index and schema null, so non-issue paths hit a null index in
	 * getEntriesFor(String, MetricDirectoryIndex).
	 */
	protected TreemapBuilderBase(IssueMetricIndex issueMetricIndex, IMetricEvaluationContext metricEvaluationContext,
			HistoryAccessOption historyAccessOption, int areaMetricIndex) {
		this(null, null, areaMetricIndex, historyAccessOption);
		this.issueMetricIndex = issueMetricIndex;
		this.metricEvaluationContext = metricEvaluationContext;
	}

	/**
	 * Builds the tree map with the provided metrics.
	 *
	 * @param uniformPath root node of tree map
	 * @return the built tree map
	 */
	public T buildTreeMap(String uniformPath) throws StorageException, TreeMapBuilderException {
		// Filtering runs before the empty check, so a fully filtered result still gets a default
		// root entry. The returned list must be modifiable.
		List<MetricDirectoryEntry> entries = filterEntries(getEntriesFor(uniformPath), uniformPath);

		if (entries.isEmpty()) {
			// Add an entry for the root path, if no children exist.
			entries.add(MetricDirectoryIndexSynchronizerBase.createMetricDirectoryEntryWithDefaultValue(uniformPath,
					metricDirectorySchema));
		}

		// buildTreeMapNodes takes the first entry as root and needs parents before children.
		// Overrides of sortEntries must keep that order.
		sortEntries(entries);
		afterEntryPreparation(entries);

		// Runs after afterEntryPreparation so the range reflects the final entries.
		determineValueRange(entries);

		T rootNode = buildTreeMapNodes(entries);

		if (rootNode == null) {
			throw new TreeMapBuilderException("No data available!");
		}

		return rootNode;
	}

	/** Sort entries that are used to build the tree map. */
	protected void sortEntries(List<MetricDirectoryEntry> entries) {
		Collections.sort(entries);
	}

	/**
	 * Method called during the build process after filtering and sorting
	 * entries.
	 */
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Method is empty by default (subclasses can override if needed)
	}

	/**
	 * Determines the minimum, maximum doubleValue, and metric values of the passed
	 * metric directory entries.
	 */
	protected abstract void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException;

	/** Gets the entries for the metrics. */
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath) throws StorageException,
			TreeMapBuilderException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return getEntriesForIssuePath(uniformPath);
		} else {
			return getEntriesFor(uniformPath, metricDirectoryIndex).extractSecondList();
		}
	}

	protected List<MetricDirectoryEntry> getEntriesForIssuePath(String uniformPath) throws StorageException {
		// Issue paths carry the prefix plus separator. Stripping it leaves the base name used as a
		// prefix query.
		String pathPrefixWithSeparator = IssueMetricIndex.ISSUE_METRIC_PATH_PREFIX + UniformPathUtils.SEPARATOR;
		String queryIssueBaseName = StringUtils.stripPrefix(uniformPath, pathPrefixWithSeparator);
		UnmodifiableList<String> baseIssueNames = issueMetricIndex.getEntriesStartingWith(queryIssueBaseName)
				.getFirstList();
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		for (String baseIssueName : baseIssueNames) {
			String path = pathPrefixWithSeparator + baseIssueName;
			Optional<MetricDirectoryEntry> optionalEntry = metricEvaluationContext.getMetricDirectoryEntry(path,
					EMetricSchemaSource.ISSUE_METRICS, historyAccessOption);
			// Absent entries are skipped, so the list holds no null elements.
			if (optionalEntry.isPresent()) {
				entries.add(optionalEntry.get());
			}
		}
		return entries;
	}

	/** Gets the entries for the metrics. */
	protected static PairList<String, MetricDirectoryEntry> getEntriesFor(String uniformPath,
			MetricDirectoryIndex index) throws StorageException, TreeMapBuilderException {
		// The empty path means the whole tree; entries under "-architectures-" are excluded.
		if (StringUtils.isEmpty(uniformPath)) {
			return index.getEntriesStartingWithButNotWithOther(uniformPath, "-architectures-");
		}

		// The separator stops sibling prefixes from matching: "src" becomes "src/", which matches
		// "src/a.java" but not "src2/b.java".
		String prefix = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
		PairList<String, MetricDirectoryEntry> entries = index.getEntriesStartingWith(prefix);
		MetricDirectoryEntry rootEntry = index.getValue(uniformPath);
		// A missing root is an error, except for architecture artifact paths, which may have no
		// entry of their own.
		if (rootEntry == null) {
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
				// Requested directory is a leaf or an empty directory in the architecture tree => has no children in the directory entry index
				return entries;
			}

			throw new TreeMapBuilderException("Path '" + uniformPath + "' does not exist!");
		}
		// The root entry is appended last; sorting must bring it to the front.
		entries.add(rootEntry.getUniformPath(), rootEntry);

		return entries;
	}

	/**
	 * Builds the tree map nodes based on the provided entries.
	 *
	 * @return root tree map node
	 */
	protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries) throws StorageException, TreeMapBuilderException {
		T root = null;

		for (MetricDirectoryEntry entry : entries) {
			// The first entry becomes the root; later paths are made relative by stripping the
			// root's text.
			if (root == null) {
				root = createNode(entry);
			} else {
				String relativePath = StringUtils.stripPrefix(entry.getUniformPath(), root.getText());
				insertEntryIntoTreeMap(entry, root, relativePath);
			}
		}

		// Return root can be null (if no data for the provided files/paths
		// was found).
		return root;
	}

	/** Creates a node given a metric directory entry */
	protected abstract T createNode(MetricDirectoryEntry entry) throws StorageException, TreeMapBuilderException;

	/**
	 * Inserts a node for the provided metric directory entry into the given tree
	 * using the localUniformPath.
	 */
	private void insertEntryIntoTreeMap(MetricDirectoryEntry entry, T rootNode, String localUniformPath)
			throws StorageException, TreeMapBuilderException {
		// Entries below the area threshold get no node. Their descendants then find no parent in
		// getNodeByPath and are dropped as well.
		if (isMetricBelowThreshold(entry, areaMetricIndex)) {
			return;
		}

		T node = getNodeByPath(rootNode, localUniformPath);
		// Entries whose parent node does not exist are dropped without notice.
		if (node != null) {
			node.addChild(createNode(entry));
		}
	}

	/**
	 * Filters the provided metric directory entries (e.g. based on the set of
	 * include/exclude patterns).
	 *
	 * @param entries the metric directory entries to filter.
	 * @param rootPath the root path for which a tree map is created.
	 * @return filtered list of metric directory entries.
	 */
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		return entries;
	}

    /** Returns whether the given entry's area for the metric has a value of smaller than {@link #NODE_SIZE_THRESHOLD}. */
    public static boolean isMetricBelowThreshold(MetricDirectoryEntry entry, int metricIndex) {
        // A missing value counts as 0.0 and is therefore below the threshold. A non-Number value
        // throws ClassCastException.
        double area = ((Number) entry.getValueOrDefault(metricIndex, 0.0)).doubleValue();
        return area < NODE_SIZE_THRESHOLD;
    }

	/**
	 * Returns the parent node of the specified localUniformPath, or null if a
	 * node along that path does not exist.
	 */
	public static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode, String localUniformPath) {
		// Walks every segment except the last, returning the parent. Example: "/a/b/c.java" splits
		// to [a, b, c.java], visits a then b, and returns b. A single segment returns rootNode.
		localUniformPath = StringUtils.stripPrefix(localUniformPath, UniformPathUtils.SEPARATOR);
		String[] path = UniformPathUtils.splitPath(localUniformPath);

		T node = rootNode;
		for (int i = 0; i < path.length - 1; i++) {
			@SuppressWarnings("unchecked")
			T childNode = (T) node.getChild(path[i]);
			if (childNode == null) {
				return null;
			}
			node = childNode;
		}

		return node;
	}
}
