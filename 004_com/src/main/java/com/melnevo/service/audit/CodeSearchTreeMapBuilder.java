package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Builds a {@link TreeMapNode} based on the code search.
 */
public class CodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Regex counted per file; an empty pattern means no search was given and every node is
	 * rendered white.
	 */
	private final Pattern searchPattern;
	private final TokenElementIndex tokenIndex;
	private final Set<ETokenClass> tokenClasses;
	private final boolean isColorGradationActive;

	/** Stores the amount of search term occurrence per file */
	private Map<String, Integer> matchCountByUniformPath;

	/** Maximum value for the color metric (due to color gradation for hits) */
	private double colorMetricMaxValue;

	/** Summary of the information on the treemap. */
	private FilteredTreeMapWrapper treemapWrapper;

	/** Stores the final tree map result. */
	private TreeMapNode treemap;

	/**
	 * Constructor with the same parameters as {@link MetricTreemapBuilderBase},
	 * plus parameters for the actual implementation
	 */
	protected CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, int colorMetricIndex, Object colorMetricDefaultValue, Color baseColor, Pattern searchPattern,
									   TokenElementIndex tokenIndex, Set<ETokenClass> tokenClasses, boolean isColorGradationActive) {
		// The search parameters are stored after super, so the base constructor must not call back
		// into createNode or afterEntryPreparation.
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefaultValue, baseColor));
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);

		// Checked before the map lookup because with an empty pattern the per-file count map stays
		// empty.
		if (searchPattern.toString().isEmpty()) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No search term.", Color.WHITE);
		}
		// Directories and files without token info are not in the map and count as zero hits.
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found.";

		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		}

		// Set appropriate node tool tip
		searchResult = "Matches " + searchPattern.toString() + " " +  matchCount + " times.";

		// Set appropriate node color
		if (isColorGradationActive) {
			// Gradation scales matchCount against colorMetricMaxValue, the largest per-file count
			// seen in afterEntryPreparation.
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, determineColorForNumber(matchCount));
		} else {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
		}
	}

	/**
	 * The lower bound is fixed at 0 because match counts are never negative; the entries are not
	 * consulted.
	 */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// For the code-search the range from the lowest value to the max value is taken
		// (data may only contain positive values)
		return new Pair<>(0.0, colorMetricMaxValue);
	}

	/**
	 * Invokes the algorithm
	 *
	 * @param uniformPath path to a file or directory.
	 * @return the tree map wrapper containing the treemap with square nodes
	 */
	protected FilteredTreeMapWrapper getWrapper(String uniformPath) throws StorageException, TreeMapBuilderException {
		// buildTreeMap runs afterEntryPreparation, which creates treemapWrapper, so the wrapper is
		// only non-null after this call.
		treemap = buildTreeMap(uniformPath);
		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	/**
	 * Resets per-build state so a second build on the same instance does not keep the old maximum
	 * or counts.
	 */
	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		colorMetricMaxValue = 0;
		matchCountByUniformPath = new HashMap<>(entries.size());

		if (!searchPattern.toString().isEmpty()) {
			computeSearchCountValues(entries);
		} else {
			// An empty search still needs a wrapper; it reports one overall file and zero hits.
			treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 1, 0, 0, 0);
		}
	}

	/**
	 * Calculates the number of search hits in the '/content' index per file; Also augments the wrapper by adding a list
	 * with the uniform paths containing search hits.
	 */
	private void computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		// Assumes the first entry is the root and its metric 0 is the file count; an empty entry
		// list throws here.
		int overallFiles = (int) entries.get(0).getDoubleValue(0);
		int affectedLoc = 0;
		int affectedFiles = 0;
		int overallHits = 0;

		ArrayList<String> affectedPaths = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			// The token index is keyed without the architecture prefix, but results are stored
			// under the prefixed path that createNode looks up.
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			TokenElementInfo tokenElementInfo = tokenIndex.getValue(cleanPath);
			if (tokenElementInfo == null) {
				// is null if uniform path is directory and not a file
				continue;
			}
			int matchesCount = tokensContainSearchPatternCount(tokenElementInfo);
			if (matchesCount != 0) {
				affectedFiles += 1;
				affectedPaths.add(entry.getUniformPath());
				// Metric 1 is taken as lines of code, summed only for files with at least one hit.
				affectedLoc += (int) entry.getDoubleValue(1);
			}
			overallHits += matchesCount;

			// Save the amount of matches for each file
			matchCountByUniformPath.put(entry.getUniformPath(), matchesCount);

			// Tracks the highest hit count of a single file, e.g. counts 3, 7, 2 give a maximum of
			// 7.
			colorMetricMaxValue = Math.max(matchesCount, colorMetricMaxValue);
		}

		// treemap is still the result of an earlier build or null at this point; getWrapper
		// replaces it afterwards.
		treemapWrapper = new FilteredTreeMapWrapper(affectedPaths, treemap, overallFiles, affectedLoc, affectedFiles, overallHits);
	}

	private int tokensContainSearchPatternCount(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		String tokenString = getFilteredTokenString(tokens, tokenClasses);

		int matchCount = 0;
		Matcher matcher = searchPattern.matcher(tokenString);
		// find() continues after the previous match, so hits never overlap; "aa" in "aaaa" counts
		// 2.
		while (matcher.find()) {
			matchCount += 1;
		}
		return matchCount;
	}

	/**
	 * Generate a token string for the given token list with the selected token classes. Each space section between
	 * two tokens in the original token list but not in the new token list is replaced by a single space character.
	 * This way, any string concatenated from two tokens in the filtered token list, cannot be contained in the original
	 * token string but only in the filtered one
	 */
	protected static String getFilteredTokenString(List<IToken> tokens, Set<ETokenClass> tokenClasses) {
		StringBuilder builder = new StringBuilder();
		int endOffsetOfLastToken = 0;
		for (IToken token : tokens) {
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// A gap larger than one character between kept tokens becomes one space, so tokens
				// that were apart do not fuse into one word; directly adjacent tokens are joined
				// with nothing.
				if (token.getOffset() - endOffsetOfLastToken > 1) {
					builder.append(" ");
				}
				builder.append(token.getText());
				// Only kept tokens move the offset, so skipped tokens like comments widen the gap
				// and cause a separating space.
				endOffsetOfLastToken = token.getEndOffset();
			}
		}
		return builder.toString();
	}
}
