package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.findings.ElementFindingsService;
import com.melnevo.service.metrics.treemap.builder.FindingsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/**
 * Serves a treemap built with findings data.
 */
@ASolmeRioService(id = "findings-treemap", scopes = {ESolmeRioServiceScope.PROJECT}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Produces a treemap of finding frequencies. "
		+ "The intensity of the rectangle colors determine the finding frequency in the corresponding file. ")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns the treemap data.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "filter", description = "The finding category and group filter. Notation: <category> or <category>/<group>"),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = FindingsTreeMapService.COLOR_PARAMETER_NAME, description = "Optional: The main color (as hex string) for the treemap. If not given, blue is used", required = false),

})
public class FindingsTreeMapService extends ElementFindingsService {

	private static final Color DEFAULT_TREEMAP_COLOR = Color.BLUE;
	/** The optional parameter name to get the main color of the heat map */
	static final String COLOR_PARAMETER_NAME = "color";

	/** {@inheritDoc} */
	@Override
	protected FindingsTreemapWrapper processQuery(HttpQuery query, String uniformPath,
			HistoryAccessOption historyAccessOption, boolean recursive)
			throws ServiceException, StorageException {

		// The directory index is opened for the requested path and history option, so the treemap
		// reflects the same point in history as the findings.
		MetricDirectoryIndex endMetricDirectoryIndex = openMetricDirectoryIndex(uniformPath, historyAccessOption);
		// The findings list feeds both the affected-path set and the builder; an empty list yields
		// zero overall findings and no affected paths.
		List<TrackedFinding> findings = retrieveFilteredSortedFindings(query, uniformPath, historyAccessOption, true);
		FindingsTreemapWrapper treemapWrapper = calculateAffectedFiles(findings);
		// The metric schema is read from unbranched access, so the "Lines of Code" position is
		// taken from the project-wide schema even when a branch is queried.
		MetricSchemaIndex metricSchemaIndex = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyAccessOption.cloneToUnbranchedAccessOption());
		MetricDirectorySchema schema = metricSchemaIndex.getPublicSchema();
		// The "Lines of Code" value position tells the builder which metric value sets each file's
		// rectangle size.
		FindingsTreeMapBuilder treeMapBuilder = new FindingsTreeMapBuilder(findings, endMetricDirectoryIndex,
				schema.getValuePosition("Lines of Code"), determineMainColor(query),
				getLogger());
		try {
			treemapWrapper.treemap = treeMapBuilder.buildTreeMap(uniformPath);
			// The colored area is summed before layout, so it sums the areas the builder assigned,
			// not the laid-out rectangles.
			treemapWrapper.coloredAreaSize = getColoredAreaSize(treemapWrapper.treemap);
			// Layout must run after the tree is complete, since it assigns coordinates from the
			// node areas within the requested dimension.
			new MixedTreeMapAlgorithm().layout(treemapWrapper.treemap, TreeMapServiceBase.getDimension(query));
			return treemapWrapper;
		} catch (TreeMapBuilderException e) {
			// Builder failures are wrapped so callers see a service error rather than the
			// builder's own exception type.
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}
	}

	/** Returns the sum of areas of all colored leaf nodes. */
	private static double getColoredAreaSize(TreeMapNode treemap) {
		double coloredAreaSize = 0.0;
		// Iterative traversal with an explicit stack avoids recursion depth limits on deep
		// directory trees.
		Deque<ITreeMapNode<MetricDirectoryEntry>> nodesToBeProcessed = new ArrayDeque<>(
				Collections.singleton(treemap));
		while (!nodesToBeProcessed.isEmpty()) {
			ITreeMapNode<MetricDirectoryEntry> current = nodesToBeProcessed.pop();
			Collection<ITreeMapNode<MetricDirectoryEntry>> children = current.getChildren();
			// Only leaves count; inner nodes are skipped so no area is added twice.
			if (CollectionUtils.isNullOrEmpty(children)) {
				// White marks a leaf without matching findings; any other color counts, e.g.
				// leaves of area 10 (blue), 5 (white) and 3 (blue) give 13.
				if (!Color.WHITE.equals(current.getColor())) {
					coloredAreaSize += current.getArea();
				}
				continue;
			}
			nodesToBeProcessed.addAll(children);
		}
		return coloredAreaSize;
	}

	/**
	 * Determines the main color of the treemap from the optional color parameter, falling back to blue.
	 */
	private static Color determineMainColor(HttpQuery query) {
		String colorFromRequest = query.getStringParameter(COLOR_PARAMETER_NAME);
		// Without the parameter the default blue is used; a given string is handed unchanged to
		// ColorUtils for parsing.
		if (colorFromRequest != null) {
			return ColorUtils.fromString(colorFromRequest);
		}
		return DEFAULT_TREEMAP_COLOR;
	}

	/**
	 * Calculates the list of affected files by iterating through all given findings.
	 * It also counts all findings by iterating through all given findings.
	 * Only uniform paths with at least one matching finding are added to the returned set.
	 */
	private static FindingsTreemapWrapper calculateAffectedFiles(List<TrackedFinding> findings) {
		FindingsTreemapWrapper result = new FindingsTreemapWrapper();
		for (TrackedFinding finding : findings) {
			// A TreeSet keeps paths unique and sorted, so several findings in one file add its
			// path once.
			result.affectedUniformPaths.add(finding.getLocation().getUniformPath());
		}
		// The count is of findings, not files, e.g. three findings in two files give 3 here and
		// two paths.
		result.overallFindings = findings.size();
		return result;
	}

	/** Wrapper object if something is wrapped around the Treemap object. */
	@ExportToJavaScript
	private static class FindingsTreemapWrapper {
		/** A set with all uniform paths that contain at least one matching finding. */
		@JsonProperty("affectedUniformPaths")
		private final Set<String> affectedUniformPaths = new TreeSet<>();
		/** The finding Treemap. */
		@JsonProperty("treemap")
		private TreeMapNode treemap;
		/**
		 * The summed area of all leaf TreeMap nodes that are colored, i.e. whose uniform path has at least one
		 * matching finding attached.
		 */
		@JsonProperty("coloredAreaSize")
		private double coloredAreaSize;
		/**
		 * The number of overall findings that match the filter.
		 */
		@JsonProperty("overallFindings")
		private int overallFindings;
	}
}
