/*
 * Builds treemap nodes that mark which files use third-party dependencies. The base builder
 * supplies each metric directory entry to createNode. createNode looks up the file's dependencies
 * under its path with the architecture prefix removed, while the node keeps the original path.
 * Each node's area comes from the area metric, its label lists the dependencies, and its color is
 * white or red depending on whether any were found.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;

import java.awt.Color;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

public class TechnologyTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

    /**
     * Supplied by the caller, which has already fixed the search string and package depth applied
     * to every lookup.
     */
    private ThirdPartyDependencyExtractor dependencyExtractor;

    protected TechnologyTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
                                       MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
                                       int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor,
                                       ThirdPartyDependencyExtractor dependencyExtractor) {

        // Include and exclude patterns and the color metric settings are bundled into one
        // parameters object for the base builder.
        super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex,
                new MetricTreemapBuilderParameters(includePattern, excludePattern, colorMetricIndex,
                        colorMetricDefault, baseColor));
        this.dependencyExtractor = dependencyExtractor;


    }

    @Override
    protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {

        String uniformPath = entry.getUniformPath();
        String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);

        // Empty when the file has no entry in the dependency index; because the extractor filters
        // by its search string, a selected dependency leaves only files using it non-empty.
        Set<String> dependencies = dependencyExtractor.retrieveDependencies(cleanPath);

        // The area value is read from the entry's column at areaMetricIndex.
        TreeMapNode node = new TreeMapNode(uniformPath, entry.getDoubleValue(areaMetricIndex),
                getDependencyNames(dependencies), getDependencyColor(dependencies));

        return node;

    }

    /**
     * Returns a string of all the 3rd-party-dependencies.
     */
    private static String getDependencyNames(Set<String> dependencies) {
        // Joins the names with a comma and a line break, so {"a", "b"} gives "a,\nb" in the set's
        // iteration order.
        return StringUtils.concat(dependencies, ",\n");
    }

    /**
     * Returns a color whether the file has a 3rd-party-dependency.
     * White: no dependencies, Red: at least one dependency occurs in the file
     */
    private static Color getDependencyColor(Set<String> dependencies) {
        if (dependencies.isEmpty()) {
            return Color.WHITE;
        }
        return Color.RED;
    }

}
