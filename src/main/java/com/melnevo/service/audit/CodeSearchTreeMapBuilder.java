package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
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
 * A treemap builder for creating the TreeMap view of the Code Search
 * Menu Entry. Can colorize nodes with respect of the number of search pattern
 * matches.
 */
public class CodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/** The search pattern. */
	private final Pattern searchPattern;

	/** The TokenElementIndex that is searched through. */
	private final TokenElementIndex tokenIndex;

	/** The set of token classes that are included in the filtered token string. */
	private final Set<ETokenClass> tokenClasses;

	/**
	 * If true, the color gradation of the treemap is activated. I.e. the more
	 * search matches the darker the color.
	 */
	private final boolean isColorGradationActive;

	/**
	 * This map allows to quickly query the number of search patter matches for
	 * a given uniform path. The cache is computed in
	 * {@link #afterEntryPreparation(List)}.
	 */
	private Map<String, Integer> matchCountByUniformPath;

	/**
	 * Stores the maximum value of the color metric. The result is computed in
	 * {@link #afterEntryPreparation(List)}.
	 */
	private double colorMetricMaxValue;


	/** Constructor */
	protected CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, MetricDirectorySchema metricDirectorySchema,
			int areaMetricIndex, int colorMetricIndex, Object colorMetricDefault, Color baseColor,
			Pattern searchPattern, TokenElementIndex tokenIndex, Set<ETokenClass> tokenClasses,
			boolean isColorGradationActive) {
		super(metricDirectoryIndex, metricDirectorySchema, areaMetricIndex, new MetricTreemapBuilderParameters(
				includePattern, excludePattern, colorMetricIndex, colorMetricDefault, baseColor));

		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
		this.isColorGradationActive = isColorGradationActive;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);

		// An empty search term gives every node the neutral white "No search term." state;
		// afterEntryPreparation then leaves the match map empty too.
		if (searchPattern.toString().isEmpty()) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "No search term.", Color.WHITE);
		}

		// Paths missing from the map, e.g. those without token data, count as zero matches.
		int matchCount = matchCountByUniformPath.getOrDefault(entry.getUniformPath(), 0);
		String searchResult = "Not found.";

		if (matchCount == 0) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.WHITE);
		}

		searchResult = "Matches " + searchPattern.toString() + " " + matchCount + " times.";

		// With gradation, color scales against the range [0, colorMetricMaxValue]; for instance
		// with a maximum of 10, a file with 5 matches sits midway.
		if (this.isColorGradationActive) {
			return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult,
					determineColorForLong((long) matchCount));
		}

		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, searchResult, Color.BLUE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// The min value of the color metric is zero, so we start the range at
		// 0.0. To define a proper value range, we have to check the max stored
		// in the
		// cache. Starting with 0.0 is important, because it prevents the value
		// range from being empty if there were no search pattern matches.
		return new Pair<>(0.0, this.colorMetricMaxValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries) throws StorageException {
		// The color range is [0, matchCount], so the minimum match count is 0.0
		this.colorMetricMaxValue = 0.0;
		// Rebuilt for each preparation, so counts from an earlier build never leak into this one.
		this.matchCountByUniformPath = new HashMap<>(entries.size());

		if (!this.searchPattern.toString().isEmpty()) {
			computeSearchCountValues(entries);
		}
	}

	/**
	 * Computes the number of pattern matches for each entry.
	 * <p>
	 * The maximum number of matches ('colorMetricMaxValue', needed to compute
	 * the color range metric) and the calculated 'matchCountByUniformPath'
	 * (needed for {@link #createNode(MetricDirectoryEntry)}) are cached.
	 */
	private void computeSearchCountValues(List<MetricDirectoryEntry> entries) throws StorageException {
		for (MetricDirectoryEntry entry : entries) {
			// The token index is keyed by plain paths, while the map key keeps the original entry
			// path that createNode looks up.
			String cleanPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(entry.getUniformPath());
			TokenElementInfo tokenElementInfo = this.tokenIndex.getValue(cleanPath);

			// Entries without tokens get no map entry and so render as "Not found.".
			if (tokenElementInfo == null) {
				continue;
			}

			int matchesCount = tokensContainSearchPatternCount(tokenElementInfo);
			this.matchCountByUniformPath.put(entry.getUniformPath(), matchesCount);
			this.colorMetricMaxValue = Math.max(matchesCount, this.colorMetricMaxValue);
		}
	}

	/**
	 * Returns the number of occurrences for the current {@link #searchPattern}
	 * in the tokens.
	 */
	private int tokensContainSearchPatternCount(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();

		String tokenString = getFilteredTokenString(tokens, this.tokenClasses);
		int matchCount = 0;
		Matcher matcher = this.searchPattern.matcher(tokenString);
		// find() counts non-overlapping matches left to right; searching "aa" in "aaa" gives 1.
		while (matcher.find()) {
			matchCount++;
		}

		return matchCount;
	}

	/**
	 * Returns a string containing all of the token texts of the tokens with the
	 * given classes. Adds spaces between tokens whose offsets differ by more
	 * than one.
	 *
	 * @param tokens
	 *            set of tokens for which we want the text.
	 * @param tokenClasses
	 *            set of token classes to include in the final string.
	 * @return the resulting string.
	 */
	protected static String getFilteredTokenString(List<IToken> tokens, Set<ETokenClass> tokenClasses) {
		StringBuilder builder = new StringBuilder();
		// Starting at 0 means a first token at offset 2 or more gets a leading space.
		int endOffsetOfLastToken = 0;

		for (IToken token : tokens) {
			if (!tokenClasses.contains(token.getType().getTokenClass())) {
				continue;
			}

			// A gap of more than one character between kept tokens becomes one space, so skipped
			// tokens and whitespace never let a pattern match across unrelated text. Offset 5
			// after an end offset of 4 adds no space.
			if (token.getOffset() - endOffsetOfLastToken > 1) {
				builder.append(" ");
			}

			builder.append(token.getText());
			// Only kept tokens update this, so a gap left by filtered-out tokens also yields a
			// space.
			endOffsetOfLastToken = token.getEndOffset();
		}

		return builder.toString();
	}

}
