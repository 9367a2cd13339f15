package com.melnevo.service.metrics.treemap;

import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;

/** Base class for services that return treemap image or data. */
public abstract class TreeMapServiceBase<T extends TreeMapNode> extends ResourceServiceBase {

	/** The parameter name of the desired treemap height. */
	public static final String HEIGHT_PARAMETER = "height";

	/** The description of the desired treemap height. */
	public static final String HEIGHT_DESCRIPTION = "The height for the treemap to layout.";

	/** The parameter name of the desired treemap width. */
	public static final String WIDTH_PARAMETER = "width";

	/** The description of the desired treemap width. */
	public static final String WIDTH_DESCRIPTION = "The width for the treemap to layout.";

	/** Common default value for width. */
	private static final int DEFAULT_WIDTH = 4000;

	/** Common default value for height. */
	private static final int DEFAULT_HEIGHT = 3000;

	/** The default color used if base color is not given via the {@value #COLOR_PARAMETER} parameter. */
	protected static final Color DEFAULT_COLOR = Color.blue;

	/** The name of the parameter used to define the color metric. */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** Description for the color metric parameter. */
	public static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color of the displayed nodes.";

	/** The name of the parameter used to define the base color for values. */
	public static final String COLOR_PARAMETER = "color";

	/** Description of the color parameter. */
	public static final String COLOR_DESCRIPTION = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green).";

	/** The name of the parameter used to define the area metric. */
	public static final String AREA_METRIC_PARAMETER = "area-metric";

	/** Description of the area parameter. */
	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area of the displayed nodes.";

	/** The parameter name for defining the included files by their file name. */
	public static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	/** Description of {@value #INCLUDED_FILES_PARAMETER}. */
	public static final String INCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths have to match to be displayed.";

	/** The parameter name for defining the excluded files by their file name. */
	public static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	/** Description of {@value #EXCLUDED_FILES_PARAMETER}. */
	public static final String EXCLUDED_FILES_DESCRIPTION = "Regular expressions the file paths may not match to be displayed.";

	/** The specified minimum value for the color metric. */
	public static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** The specified maximum value for the color metric. */
	public static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** The metrics index for the area metric. */
	protected int areaMetricIndex;

	/** The metrics index for the color metric. */
	protected int colorMetricIndex;

	/** The default value used for the color index if the value is not specified or unavailable for some unit. */
	protected Object colorMetricDefaultValue;

	/** The base color for the color metric. */
	protected Color baseColor;

	/** Regex for a file name. Files not matching this requirement will be excluded from the treemap. */
	protected Pattern includePattern;

	/** Regex for a file name. Files matching this requirement will be excluded from the treemap. */
	protected Pattern excludePattern;

	/** The specified minimum value for the color metric. */
	protected double specifiedMinValue;

	/** The specified maximum value for the color metric. */
	protected double specifiedMaxValue;

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException, BadRequestException, InternalServiceException {

		// This must run first, because computeTreemapNode reads the index, pattern and color
		// fields it sets.
		loadTreemapParameters(query);

		T rootNode;
		try {
			rootNode = computeTreemapNode(uniformPath, historyAccessOption);
		} catch (TreeMapBuilderException e) {
			throw new InternalServiceException("Exception during creation of treemap.", e);
		}

		// A null root is reported as a bad request, not as an internal error.
		if (rootNode == null) {
			throw new BadRequestException("No data available!");
		}

		return layoutTreemap(rootNode, getDimension(query));
	}

	/**
	 * Execute the layout on the tree map and return the tree map for further processing.
	 *
	 * @param rootNode
	 *            The root node of the already built tree map.
	 * @return The layouted tree map (as given by rootNode).
	 */
	protected T layoutTreemap(T rootNode, Rectangle requestedDimension) {
		// Inner node areas are summed before the layout, because the algorithm places nodes by
		// their area.
		rootNode.recalculateAreaAggregates();
		new MixedTreeMapAlgorithm().layout(rootNode, requestedDimension);

		return rootNode;
	}

	/** Returns the tree map for the given query and the given history access option for that query. */
	protected abstract T computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, BadRequestException, TreeMapBuilderException;

	/** Loads the parameters used in the tree map */
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		MetricDirectorySchema schema = getMetricDirectorySchema(query.getTarget());
		initAreaMetricParameters(query, schema);
		initColorMetrics(query, schema);
		initPatternsFromQuery(query);

		// A value of -1 marks a bound that was not given.
		specifiedMinValue = query.getDoubleParameter(MIN_VALUE_PARAMETER, -1);
		specifiedMaxValue = query.getDoubleParameter(MAX_VALUE_PARAMETER, -1);
	}

	/** Initializes parameters for the area metric. */
	private void initAreaMetricParameters(HttpQuery query, MetricDirectorySchema schema) throws BadRequestException {
		// requireParameter rejects a missing value, so the -1 default after it applies only when
		// the parameter is present.
		query.requireParameter(AREA_METRIC_PARAMETER);
		areaMetricIndex = query.getIntParameter(AREA_METRIC_PARAMETER, -1);

		EMetricValueType areaMetricType = schema.getEntry(areaMetricIndex).getValueType();
		if (areaMetricType != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
	}

	/** Initializes parameters for the color metric and the base color. */
	private void initColorMetrics(HttpQuery query, MetricDirectorySchema schema) throws BadRequestException {
		colorMetricIndex = query.getIntParameter(COLOR_METRIC_PARAMETER, -1);
		// A color metric index of -1 means no color metric was given, and that is allowed unless a
		// subclass requires one.
		if (colorMetricIndex != -1) {
			assertColorMetricTypeSupported(schema);

			EMetricValueType type = schema.getEntry(colorMetricIndex).getValueType();
			colorMetricDefaultValue = type.getDefaultValue();
		} else {
			if (isColorMetricRequired()) {
				throw new BadRequestException("Color metric required but not specified");
			}
		}

		// A color of -1 means no color was given. An explicit color wins, then the default color
		// of the metric, then blue.
		int color = query.getIntParameter(COLOR_PARAMETER, -1);
		if (color != -1) {
			// The value is read as 24-bit RGB, so for example 0x00ff00 gives full green.
			baseColor = new Color(color);
		} else {
			if (colorMetricIndex != -1) {
				baseColor = MetricNames.getDefaultColor(schema.getEntry(colorMetricIndex).getName());
			} else {
				baseColor = DEFAULT_COLOR;
			}
		}
	}

	/** Assert that the metric type of the current color metric is supported by this implementation. */
	private void assertColorMetricTypeSupported(MetricDirectorySchema schema) throws BadRequestException {
		EMetricValueType valueType = schema.getEntry(colorMetricIndex).getValueType();
		if (!EnumSet.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP)
				.contains(valueType)) {
			throw new BadRequestException("Unsupported metric type for color metric: " + valueType);
		}
	}

	/**
	 * Determine whether the "color-metric" parameter is required for this implementation. The default implementation
	 * returns <code>false</code>, subclasses can override.
	 */
	protected boolean isColorMetricRequired() {
		return false;
	}

	/**
	 * Inits {@link #includePattern} and {@link #excludePattern} with the given parameters from the request. If
	 * parameters are not given, the patterns are <code>null</code>.
	 */
	private void initPatternsFromQuery(HttpQuery query) throws InternalServiceException {
		try {
			// A missing parameter leaves the pattern null, which applies no filter for that side.
			includePattern = getFilePattern(query, INCLUDED_FILES_PARAMETER, null);
			excludePattern = getFilePattern(query, EXCLUDED_FILES_PARAMETER, null);
		} catch (PatternSyntaxException e) {
			// An invalid user regex surfaces as an internal error, not as a bad request.
			throw new InternalServiceException("Invalid regular expression used in parameters.", e);
		}

	}

	/**
	 * Utility method to get a regex pattern created from the query's parameter.
	 *
	 * @param defaultPattern
	 *            The default pattern to use if the parameter could not be found.
	 *
	 * @throws PatternSyntaxException
	 *             If one of the patterns is invalid.
	 */
	private static Pattern getFilePattern(HttpQuery query, String parameterName, Pattern defaultPattern)
			throws PatternSyntaxException {

		String[] fileRegexes = query.getParameters().get(parameterName);
		if (fileRegexes == null) {
			return defaultPattern;
		} else {
			// Several values of a parameter are combined into one alternation, so a file matching
			// any of them counts.
			return Pattern.compile(concatRegexesWithOr(fileRegexes));
		}
	}

	/**
	 * Concats all the given regexes to a single regex by putting parenthesis around each of the patterns and then
	 * concatenating them with "|".
	 */
	private static String concatRegexesWithOr(String[] fileRegexes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fileRegexes.length; i++) {
			if (i > 0) {
				builder.append("|");
			}

			// Each regex is wrapped in its own group, so a top-level "|" inside one part cannot
			// bind across parts. For example, a and b|c give (a)|(b|c).
			builder.append("(").append(fileRegexes[i]).append(")");
		}
		return builder.toString();
	}

	/** Get the tree map size specified in the query (or the default). */
	public static Rectangle getDimension(HttpQuery query) throws BadRequestException {
		// Width and height default to 4000 by 3000 when not given.
		int treemapWidth = query.getIntParameter(WIDTH_PARAMETER, DEFAULT_WIDTH);
		int treemapHeight = query.getIntParameter(HEIGHT_PARAMETER, DEFAULT_HEIGHT);

		return new Rectangle(treemapWidth, treemapHeight);
	}

}
