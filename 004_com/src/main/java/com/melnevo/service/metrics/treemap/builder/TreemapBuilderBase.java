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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for the treemap builder. This class collects the metric entries
 * for a path and builds the treemap node structure from them.
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/**
	 * All treemap nodes with a value below this threshold are not returned by the
	 * builder. This is to get rid of most nodes with value 0, which occur as the
	 * value is propagated through the directory, but they all lead during layout
	 * to tiny nodes. This is <i>not</i> 0 to leave some tolerance for floating
	 * point computations, which are done when the size metric accumulates per
	 * directory.
	 */
	public static final double NODE_SIZE_THRESHOLD = 0.00001;

	/** The map of metrics read from the metric directory index. */
	protected MetricDirectoryIndex metricDirectoryIndex;

	/** The directory schema, i.e. available metrics. */
	protected MetricDirectorySchema metricDirectorySchema;

	/** The index of issue metrics. */
	protected IssueMetricIndex issueMetricIndex;

	/** The metric evaluation context to access the issue metric entries. */
	protected IMetricEvaluationContext metricEvaluationContext;

	/** Value for {@link HistoryAccessOption}. */
	protected HistoryAccessOption historyAccessOption;

	/** The index of the metric used for sizing the treemap. */
	protected int areaMetricIndex;

	/**
	 * Constructor for builders of metrics originating from the
	 * metricDirectoryIndex.
	 */
	protected TreemapBuilderBase(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex, HistoryAccessOption historyAccessOption) {

		this.metricDirectoryIndex = metricDirectoryIndex;
		this.metricDirectorySchema = metricDirectorySchema;
		this.areaMetricIndex = areaMetricIndex;
		this.historyAccessOption = historyAccessOption;
	}

	/**
	 * Constructor for builders of metrics originating from the issue metric
	 * index.
	 */
	protected TreemapBuilderBase(IssueMetricIndex issueMetricIndex,
			MetricDirectorySchema metricDirectorySchema, IMetricEvaluationContext metricEvaluationContext,
			HistoryAccessOption historyAccessOption, int areaMetricIndex) {

		// metricDirectoryIndex is null for issue builders, so they depend on getEntriesFor taking
		// the issue-path branch.
		this(null, metricDirectorySchema, areaMetricIndex, historyAccessOption);

		this.issueMetricIndex = issueMetricIndex;
		this.metricEvaluationContext = metricEvaluationContext;
	}

	/** Builds the treemap data structure for the given uniform path. */
	public T buildTreeMap(String uniformPath)
			throws StorageException, TreeMapBuilderException {

		List<MetricDirectoryEntry> entries = getEntriesFor(uniformPath);
		entries = filterEntries(entries, uniformPath);

		// An empty result still yields a root node, built from a default entry for the path; this
		// needs a mutable list.
		if (entries.isEmpty()) {
			entries.add(MetricDirectoryIndexSynchronizerBase.createMetricDirectoryEntryWithDefaultValue(uniformPath, metricDirectorySchema));
		}

		// Sorting must put the root path first, because buildTreeMapNodes takes the first entry as
		// the root.
		sortEntries(entries);
		afterEntryPreparation(entries);

		// The value range must be known before nodes are created, because createNode derives the
		// colors from it.
		determineValueRange(entries);
		T rootNode = buildTreeMapNodes(entries);

		if (rootNode == null) {
			throw new TreeMapBuilderException("No data available!");
		}
		return rootNode;
	}

	/** Allows to sort the given entries before they are used for the treemap. */
	protected void sortEntries(List<MetricDirectoryEntry> entries) {
		Collections.sort(entries);
	}

	/**
	 * After {@link #getEntriesFor(String)} and {@link #sortEntries(List)} were
	 * executed, the {@link TreemapBuilderBase} may perform some operations on the
	 * given entries.
	 */
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// Default implementation does nothing
	}

	/** Determines the value range of the given metrics. */
	protected abstract void determineValueRange(List<MetricDirectoryEntry> entries) throws TreeMapBuilderException;

	/**
	 * Retrieves all {@link MetricDirectoryEntry}s contained underneath the given
	 * path.
	 */
	protected List<MetricDirectoryEntry> getEntriesFor(String uniformPath)
			throws StorageException, TreeMapBuilderException {
		if (IssueMetricIndex.isIssueMetricPath(uniformPath)) {
			return getEntriesForIssuePath(uniformPath);
		}
		return getEntriesFor(uniformPath, metricDirectoryIndex).extractSecondList();
	}

	/** Fetches entries for issue metric paths */
	protected List<MetricDirectoryEntry> getEntriesForIssuePath(String uniformPath) throws
			StorageException {
		// The requested path itself is queried along with its child paths, and paths with no entry
		// are skipped.
		List<String> issuePaths = new ArrayList<>(issueMetricIndex.getChildResourceTypesForPath(uniformPath).keySet());
		issuePaths.add(uniformPath);

		List<MetricDirectoryEntry> entries = new ArrayList<>();

		for (String issuePath : issuePaths) {
			Optional<MetricDirectoryEntry> optionalEntry = metricEvaluationContext.getMetricDirectoryEntry(issuePath,
					EMetricSchemaSource.ISSUE_METRICS, historyAccessOption);
			if (optionalEntry.isPresent()) {
				entries.add(optionalEntry.get());
			}
		}

		return entries;
	}

	/**
	 * Retrieves all {@link MetricDirectoryEntry}s contained underneath the given
	 * path.
	 */
	protected static PairList<String, MetricDirectoryEntry> getEntriesFor(String uniformPath,
																		  MetricDirectoryIndex metricDirectoryIndex)
			throws StorageException, TreeMapBuilderException {

		if (StringUtils.isEmpty(uniformPath)) {
			// For the empty path, every entry is returned except those starting with
			// "-architectures-", and no separate root entry is added.
			return metricDirectoryIndex.getEntriesStartingWithButNotWithOther(uniformPath, "-architectures-");
		}

		// The trailing separator keeps "src" from matching siblings such as "src2/...".
		String prefix = StringUtils.ensureEndsWith(uniformPath, UniformPathUtils.SEPARATOR);
		PairList<String, MetricDirectoryEntry> entries = metricDirectoryIndex.getEntriesStartingWith(prefix);

		MetricDirectoryEntry rootEntry = metricDirectoryIndex.getValue(uniformPath);

		if (rootEntry == null) {
			// Architecture artifact paths may lack a root entry; only their children are returned
			// then.
			if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
				return entries;
			}
			throw new TreeMapBuilderException("Path '" + uniformPath + "' does not exist!");
		}

		// The root entry is appended last, and buildTreeMap sorts the entries afterwards.
		entries.add(rootEntry.getUniformPath(), rootEntry);
		return entries;
	}

	/**
	 * Builds the treemap nodes from the given metric data entries. Metric entries
	 * specifying the area metric with value 0 will result in nodes with size 0
	 * which cannot be layouted and are therefore skipped. How all other nodes are
	 * treated is up to the builders.
	 */
	protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries)
			throws StorageException, TreeMapBuilderException {

		T root = null;

		for (MetricDirectoryEntry entry : entries) {
			if (root == null) {
				root = createNode(entry);
			} else {
				// Later paths are made relative to the root's text before their parent node is
				// looked up.
				String relativePath = StringUtils.stripPrefix(entry.getUniformPath(), root.getText());
				insertEntryIntoTreeMap(entry, root, relativePath);
			}
		}

		return root;
	}

	/** Creates the a TreeMap node for the given entry. */
	protected abstract T createNode(MetricDirectoryEntry entry) throws StorageException, TreeMapBuilderException;


	/** Inserts the given directory entry into the treemap node structure */
	private void
	insertEntryIntoTreeMap(MetricDirectoryEntry entry, T rootNode, String localUniformPath) throws StorageException, TreeMapBuilderException {

		// The root is never checked against the threshold. A dropped node also drops its
		// descendants, since their parent lookup then returns null.
		if (isMetricBelowThreshold(entry, areaMetricIndex)) {
			return;
		}

		T node = getNodeByPath(rootNode, localUniformPath);
		if (node != null) {
			node.addChild(createNode(entry));
		}
	}

	/**
	 * Allows subclasses to filter the given entries. The root path of the treemap
	 * should never be filtered.
	 */
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		// We default to no filtering
		return entries;
	}

	/**
	 * Returns whether the metric value in the given entry is below
	 * {@link #NODE_SIZE_THRESHOLD}, i.e. just so small that it would never be
	 * laid out.
	 */
	public static boolean isMetricBelowThreshold(MetricDirectoryEntry entry, int metricIndex) {
		// The area metric value must be a Number; a missing value counts as 0 and is dropped.
		double area = ((Number) entry.getValueOrDefault(metricIndex, 0d)).doubleValue();
		return area < NODE_SIZE_THRESHOLD;
	}

	/**
	 * Searches the node structure below the given node for the parent node of
	 * the given resource.
	 */
	public static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode, String localUniformPath) {
		localUniformPath = StringUtils.stripPrefix(localUniformPath, UniformPathUtils.SEPARATOR);
		String[] path = UniformPathUtils.splitPath(localUniformPath);

		T node = rootNode;
		// The last segment is the resource itself and is skipped. For "a/b/c" the walk visits "a"
		// and "b" and returns "b", or null if either is missing.
		for (int i = 0; i < path.length - 1; ++i) {
			T childNode = node.getChild(path[i]);
			if (childNode == null) {
				return null;
			}
			node = childNode;
		}
		return node;
	}
}
