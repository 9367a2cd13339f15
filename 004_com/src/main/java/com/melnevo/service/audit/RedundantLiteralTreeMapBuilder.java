package com.melnevo.service.audit;

import com.melnevo.service.audit.RedundantLiteralService.RedundantLiteralInfo;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;

/** {@link TreemapBuilderBase} for redundant literal analysis */
public class RedundantLiteralTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {

	/**
	 * Map of files (clean uniform paths) and the {@link CounterSet} of the
	 * redundant literals inside it.
	 */
	private final Map<String, CounterSet<String>> fileToLiteralCount = new HashMap<>();

	/**
	 * The maximum literal count within a single file. Used for visualizing the
	 * file heat.
	 */
	private int maxLiteralInSingleFile = 1;

	/**
	 * Created in afterEntryPreparation; getWrapper relies on that having run during buildTreeMap.
	 */
	private FilteredTreeMapWrapper treemapWrapper;

	/**
	 * Root of the last built treemap; null until getWrapper has run.
	 */
	private TreeMapNode treemap;

	/**
	 * Specifies whether the color of a node is to be gradated based on number
	 * of redundant literals of node in comparison to the node with the most
	 * redundant literals.
	 */
	private final boolean isColorGradationActive;

	/**
	 * Constructor.
	 */
	public RedundantLiteralTreeMapBuilder(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex, List<RedundantLiteralInfo> infos,
			boolean isColorGradationActive) {
		// Each file's counter counts a literal once per info that lists the file, so duplicate
		// file entries in one info raise the count.
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, null);
		this.isColorGradationActive = isColorGradationActive;
		for (RedundantLiteralInfo info : infos) {
			for (String file : info.getFiles()) {
				// A counter set is created lazily, so only files with at least one redundant
				// literal become keys.
				if (!fileToLiteralCount.containsKey(file)) {
					fileToLiteralCount.put(file, new CounterSet<>());
				}
				fileToLiteralCount.get(file).inc(info.getLiteral());
			}
		}
	}

	/** Builds the treemap for the given path and returns it in its wrapper. */
	protected FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		// buildTreeMap is expected to call afterEntryPreparation, which creates the wrapper used
		// next; otherwise treemapWrapper is still null here.
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	/**
	 * This is a plain string prefix test, so "src/a" also matches "src/ab/x".
	 */
	private boolean pathHasReduntantLiterals(String path) {
		return fileToLiteralCount.keySet().stream().anyMatch(
			// Here we check whether the files that have redundant literals are under the current path
			file -> file.startsWith(path));
	}

	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		// The maximum is the total of the fullest single file, e.g. files with 3 and 7 literals
		// give 7. The default of 1 keeps the division in createNode away from zero when no file
		// has literals.
		maxLiteralInSingleFile = fileToLiteralCount.values().stream()
				.map(CounterSet::getTotal)
				.max(Comparator.naturalOrder())
				.orElse(1);
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) {
		// The first entry is taken as the root, whose first value is read as the overall file
		// count; an empty entry list throws here.
		int overallFiles = (int) entries.get(0).getDoubleValue(0);

		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		for (MetricDirectoryEntry entry : entries) {
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(cleanPath);
			// Only exact file keys count as affected, so directories are not counted on top of the
			// files under them.
			if (pathHasReduntantLiterals(cleanPath) && fileToLiteralCount.containsKey(cleanPath)) {
				affectedFiles++;
				affectedPaths.add(entry.getUniformPath());
				overallHits += literalCounter.getTotal();
				// The second value of the entry is summed as lines of code.
				affectedLoc += (int) entry.getDoubleValue(1);
			}
		}

		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				overallHits);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		String searchResult = "No redundant literals found.";
		double relativeValue = 0d;
		int total = 0;

		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
		// Directories get a label summed over all files under them, but keep relativeValue 0
		// unless they are themselves a file key.
		if (pathHasReduntantLiterals(cleanPath)) {
			CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(cleanPath);
			total = literalCounter.getTotal();
			searchResult = total + " redundant literals";
			if (fileToLiteralCount.containsKey(cleanPath)) {
				// Ratio against the fullest file, e.g. 7 literals with a maximum of 14 gives 0.5
				// and a half-blue blend.
				relativeValue = (total * 1d) / maxLiteralInSingleFile;
			}
		}

		Color nodeColor = Color.WHITE;
		if (isColorGradationActive) {
			// With gradation, directories stay white because their relativeValue is 0; without it,
			// any node with literals is solid blue.
			nodeColor = ColorUtils.blend(relativeValue, Color.BLUE, Color.WHITE);
		} else if (total != 0) {
			nodeColor = Color.BLUE;
		}

		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), searchResult, nodeColor);
	}

	/**
	 * Sums the counters of the file with the given path or of every file under it as a
	 * directory; an empty path sums all files.
	 */
	private CounterSet<String> getAggredatedLiteralCountForPath(String uniformPath) {
		CounterSet<String> literalCounter = new CounterSet<>();
		for (Map.Entry<String, CounterSet<String>> entry : fileToLiteralCount.entrySet()) {
			String key = entry.getKey();
			if (uniformPath.isEmpty() || key.equals(uniformPath)
					|| key.startsWith(uniformPath.endsWith("/") ? uniformPath : uniformPath + "/")) {
				literalCounter.add(entry.getValue());
			}
		}
		return literalCounter;
	}
}
