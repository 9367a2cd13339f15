package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.TreemapBuilderBase;

import java.awt.Color;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.color.ColorUtils;

/**
 * Builds a treemap based on the redundant literals which were retrieved by the
 * {@link com.melnevo.service.audit.RedundantLiteralService}.
 *
 * Files are colored by blending blue and white according to their number of redundant literals relative to the
 * file with the most redundant literals.
 */
public class RedundantLiteralTreeMapBuilder extends TreemapBuilderBase<TreeMapNode> {
	/** Maps a file name to all literals which are occuring in it. */
	private final Map<String, CounterSet<String>> fileToLiteralCount = new HashMap<>();

	/** Maximum number of redundant Literals in a single file. */
	private int maxLiteralInSingleFile = 1;

	/** @see TreemapBuilderBase#TreemapBuilderBase */
	public RedundantLiteralTreeMapBuilder(MetricDirectoryIndex metricDirectoryIndex,
			MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			List<RedundantLiteralService.RedundantLiteralInfo> infos) {
		// Colors are computed here per node, not by the base class color machinery.
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, null);

		for (RedundantLiteralService.RedundantLiteralInfo info : infos) {
			for (String file : info.getFiles()) {
				// Each literal adds 1 per file it occurs in, whatever its number of occurrences
				// there. A file's total is therefore the number of distinct redundant literals in
				// it.
				if (!fileToLiteralCount.containsKey(file)) {
					fileToLiteralCount.put(file, new CounterSet<>());
				}
				fileToLiteralCount.get(file).inc(info.getLiteral());
			}
		}
	}

	private boolean pathHasReduntantLiterals(String path) {
		// This is a prefix match, so directory nodes count literals from every file beneath them.
		return fileToLiteralCount.keySet().stream().anyMatch(file -> file.startsWith(path));
	}

	@Override
	protected void determineValueRange(List<MetricDirectoryEntry> entries) {
		// It starts at 1 and falls back to 1 when no files exist, which keeps the divisor in
		// createNode from being zero.
		maxLiteralInSingleFile = fileToLiteralCount.values().stream().map(CounterSet::getTotal).max(Comparator.naturalOrder()).orElse(1);
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {

		String searchResult = "No redundant literals found.";

		double relativeValue = 0;

		// Architecture paths are stripped to plain paths so they match the file keys taken from
		// the literal infos.
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());

		if (pathHasReduntantLiterals(cleanPath)) {
			CounterSet<String> literalCounter = getAggredatedLiteralCountForPath(cleanPath);

			int total = literalCounter.getTotal();
			searchResult = total + " redundant literals";
			// Only exact file nodes get color intensity. Directories show a count but stay at
			// relative value 0, because their aggregated totals could exceed the single-file
			// maximum. For example, 3 literals against a maximum of 12 gives 0.25.
			if (fileToLiteralCount.containsKey(cleanPath)) {
				relativeValue = total * 1.0 / maxLiteralInSingleFile;
			}
		}

		Color nodeColor = ColorUtils.blend(relativeValue, Color.BLUE, Color.WHITE);
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex), searchResult, nodeColor);
	}

	/**
	 * Collects all literals of the file with the given path or of every file under it as a
	 * directory; an empty path collects all files.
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
