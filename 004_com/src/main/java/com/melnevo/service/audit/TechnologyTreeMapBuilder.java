/*
 * Builds a treemap whose nodes are labeled and colored by the third-party dependencies that the
 * extractor reports for each path. afterEntryPreparation walks all entries once to fill a
 * FilteredTreeMapWrapper with affected paths, their summed area metric and the total dependency
 * hits. It also records the largest dependency count, which determineValueRangeForColorMetric
 * returns as the upper bound of the color range. createNode queries the extractor again per node,
 * and getWrapper attaches the built tree to the wrapper.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link MetricTreemapBuilderBase} for the TechnologyTreeMapService */
public class TechnologyTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * If this value is true, the color of a node is based on number of found
	 * dependencies of node in comparison to the node with the most
	 * dependencies.
	 */
	private boolean isColorGradationActive;

	/**
	 * FilteredTreeMapWrapper containing treemap and user action data about the
	 * filter.
	 */
	private FilteredTreeMapWrapper treemapWrapper;

	/**
	 * This double is the max value for the color metric
	 */
	private double colorMetricMaxValue;

	/**
	 * Root node of the treemap.
	 */
	private TreeMapNode treemap;

	/** Dependency extractor */
	private ThirdPartyDependencyExtractor dependencyExtractor;

	/**
	 * Constructor.
	 */
	protected TechnologyTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema, int areaMetricIndex,
			int colorMetricIndex,
			Object colorMetricDefault, Color baseColor, ThirdPartyDependencyExtractor dependencyExtractor,
			boolean isColorGradationActive) {
		// The include and exclude patterns, the color metric index, its default and the base color
		// reach the base class in one parameter object.
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
				new MetricTreemapBuilderParameters(includePattern, excludePattern,
						colorMetricIndex, colorMetricDefault, baseColor));
		this.dependencyExtractor = dependencyExtractor;
		this.isColorGradationActive = isColorGradationActive;
	}

	/** Builds the treemap for the given path and returns it in its wrapper. */
	protected FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		treemap = buildTreeMap(uniformPath);
		// treemapWrapper is assigned only in afterEntryPreparation, so that method must have run
		// during buildTreeMap. The wrapper was constructed with the earlier treemap field value,
		// which is replaced here by the new tree.
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry node) throws StorageException {

		String uniformPath = node.getUniformPath();
		// The extractor is queried with the architecture prefix stripped, while the node keeps the
		// original path.
		String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		Set<String> dependencies = dependencyExtractor.retrieveDependencies(cleanPath);

		return new TreeMapNode(uniformPath, node.getDoubleValue(areaMetricIndex), getDependencyNames(dependencies),
				getDependencyColor(dependencies));
	}

	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// The reset keeps a second build from reusing a maximum left over from an earlier set of
		// entries.
		colorMetricMaxValue = 0;

		// The first entry's column 0 is read as the overall file count, so the list must hold at
		// least one entry.
		int overallFiles = (int) entries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;
		ArrayList<String> affectedPaths = new ArrayList<>();

		for (MetricDirectoryEntry entry : entries) {
			String uniformPath = entry.getUniformPath();
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
			Set<String> dependencies = dependencyExtractor.retrieveDependencies(cleanPath);

			if (!dependencies.isEmpty()) {
				// Only entries with at least one dependency count as affected. overallHits adds
				// one per dependency, so a file with 3 dependencies contributes 3.
				affectedLoc += (int) entry.getDoubleValue(areaMetricIndex);
				affectedFiles++;
				affectedPaths.add(entry.getUniformPath());
				overallHits += dependencies.size();
			}

			colorMetricMaxValue = Math.max(dependencies.size(), colorMetricMaxValue);
		}

		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles,
				overallHits);
	}

	private static String getDependencyNames(Set<String> dependencies) {
		// Names are joined with a comma and line break, so {a, b} becomes "a,\nb".
		return StringUtils.concat(dependencies, ",\n");
	}

	/** {@inheritDoc} */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> nodes) {
		// we assume that the lowest value is zero
		return new Pair<>(0d, colorMetricMaxValue);
	}

	private Color getDependencyColor(Set<String> dependencies) {
		// Nodes without dependencies stay white in both modes. With gradation, the dependency
		// count is mapped into the range from determineValueRangeForColorMetric. Without it, every
		// affected node is plain blue.
		if (dependencies.isEmpty()) {
			return Color.WHITE;
		}
		if (isColorGradationActive) {
			return determineColorForNumber(dependencies.size());
		}
		return Color.BLUE;

	}

}
