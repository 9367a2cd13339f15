package com.melnevo.service.metrics.treemap;

import java.awt.Color;
import java.util.EnumSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;

/**
 * Utility for extracting parameters from {@link HttpQuery} and providing them
 * in a type safe way.
 */
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.INCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.INCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.EXCLUDED_FILES_PARAMETER, description = TreeMapRequestOptions.EXCLUDED_FILES_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.COLOR_PARAMETER, description = TreeMapRequestOptions.COLOR_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = TreeMapRequestOptions.AREA_METRIC_PARAMETER, description = TreeMapRequestOptions.AREA_METRIC_DESCRIPTION, required = true) })
public class TreeMapRequestOptions {

	/** Name of the area metric parameter. */
	public static final String AREA_METRIC_PARAMETER = "area-metric";

	/** Name of the color metric parameter. */
	public static final String COLOR_METRIC_PARAMETER = "color-metric";

	/** Name of the color parameter. */
	public static final String COLOR_PARAMETER = "color";

	/** Color used if neither a color nor a color metric is given. */
	protected static final Color DEFAULT_COLOR = Color.blue;

	/** Name of the parameter for the maximum value used for coloring. */
	public static final String MAX_VALUE_PARAMETER = "max-value-for-color";

	/** Name of the parameter for the minimum value used for coloring. */
	public static final String MIN_VALUE_PARAMETER = "min-value-for-color";

	/** Name of the included files parameter. */
	public static final String INCLUDED_FILES_PARAMETER = "included-files-regexes";

	/** Description of the included files parameter. */
	public static final String INCLUDED_FILES_DESCRIPTION =
			"Regular expressions the file paths have to match to be displayed.";

	/** Name of the excluded files parameter. */
	public static final String EXCLUDED_FILES_PARAMETER = "excluded-files-regexes";

	/** Description of the excluded files parameter. */
	public static final String EXCLUDED_FILES_DESCRIPTION =
			"Regular expressions the file paths may not match to be displayed.";

	/** The default include pattern. */
	static final Pattern DEFAULT_INCLUDE_PATTERN = Pattern.compile(".*");

	/** Description of the color metric parameter. */
	public static final String COLOR_METRIC_DESCRIPTION = "The index for the metric used to determine the color"
			+ " of the displayed nodes.";

	/** Description of the color parameter. */
	public static final String COLOR_DESCRIPTION = "The color used for numeric metrics as a 24 bit RGB int "
			+ "(e.g. 0x00ff00 is full green).";

	/** Description of the area metric parameter. */
	public static final String AREA_METRIC_DESCRIPTION = "The index for the metric used to determine the area"
			+ " of the displayed nodes.";

	/** The index of the area metric. */
	public final int areaMetricIndex;

	/** The default value for the color metric. */
	public final Object colorMetricDefaultValue;

	/** The index of the color metric. */
	public final int colorMetricIndex;

	/** The base color. */
	public final Color baseColor;

	/** The include pattern. */
	public final Pattern includePattern;

	/** The exclude pattern. */
	public final Pattern excludePattern;

	/** The specified min value for coloration of the treemap. */
	public final double specifiedMinValue;

	/** The specified max value for coloration of the treemap. */
	public final double specifiedMaxValue;

	/**
	 * Instantiates a new treemap request options.
	 *
	 * @param areaMetricIndex        the area metric index
	 * @param colorMetricDefaultValue the color metric default value
	 * @param colorMetricIndex       the color metric index
	 * @param baseColor              the base color
	 * @param includePattern         the include pattern
	 * @param excludePattern         the exclude pattern
	 * @param specifiedMinValue      the specified min value
	 * @param specifiedMaxValue      the specified max value
	 */
	public TreeMapRequestOptions(int areaMetricIndex, Object colorMetricDefaultValue, int colorMetricIndex,
								 Color baseColor, Pattern includePattern, Pattern excludePattern, double specifiedMinValue, double specifiedMaxValue) {
		this.areaMetricIndex = areaMetricIndex;
		this.colorMetricDefaultValue = colorMetricDefaultValue;
		this.colorMetricIndex = colorMetricIndex;
		this.baseColor = baseColor;
		this.includePattern = includePattern;
		this.excludePattern = excludePattern;
		this.specifiedMinValue = specifiedMinValue;
		this.specifiedMaxValue = specifiedMaxValue;
	}

	/**
	 * Extracts treemap request options from the given {@link HttpQuery}.
	 */
	public static TreeMapRequestOptions createTreemapRequestOptions(HttpQuery query, MetricDirectorySchema schema,
																	boolean isColorMetricRequired) throws BadRequestException, InternalServiceException {
		int areaMetricIndex = initAreaMetricParameters(query, schema);
		// A value of -1 means no color metric is given. Every later step treats -1 as this marker.
		int colorMetricIndex = query.getIntParameter(COLOR_METRIC_PARAMETER, -1);
		Object colorMetricDefaultValue = initColorDefault(schema, colorMetricIndex, isColorMetricRequired);
		Color baseColor = initBaseColor(query, schema, colorMetricIndex);
		// -1 marks an unspecified min or max, so -1 itself cannot be requested as a bound.
		double specifiedMinValue = query.getDoubleParameter(MIN_VALUE_PARAMETER, -1);
		double specifiedMaxValue = query.getDoubleParameter(MAX_VALUE_PARAMETER, -1);

		// Only the pattern compilation is covered here; a bad regex is reported as an internal
		// error, not as a bad request.
		try {
			Pattern includePattern = getFilePattern(query, INCLUDED_FILES_PARAMETER, DEFAULT_INCLUDE_PATTERN);
			// A null exclude pattern means nothing is excluded.
			Pattern excludePattern = getFilePattern(query, EXCLUDED_FILES_PARAMETER, null);

			return new TreeMapRequestOptions(areaMetricIndex, colorMetricDefaultValue, colorMetricIndex, baseColor,
					includePattern, excludePattern, specifiedMinValue, specifiedMaxValue);
		} catch (PatternSyntaxException e) {
			throw new InternalServiceException("Invalid regular expression used in parameters.", e);
		}

	}

	private static Color initBaseColor(HttpQuery query, MetricDirectorySchema schema, int colorMetricIndex)
			throws BadRequestException {
		Color baseColor;
		// An explicit color of -1 cannot be told apart from a missing parameter, because both
		// select the default color.
		int color = query.getIntParameter(COLOR_PARAMETER, -1);
		// The Color(int) constructor keeps only the low 24 RGB bits, so the alpha bits of the
		// value are ignored.
		baseColor = new Color(color);

		if (color == -1) {
			if (colorMetricIndex != -1) {
				// With a color metric and no explicit color, the metric's default color is looked
				// up by its schema name.
				baseColor = MetricNames.getDefaultColor(schema.getEntry(colorMetricIndex).getName());
			} else {
				baseColor = DEFAULT_COLOR;
			}
		}
		return baseColor;
	}

	private static Object initColorDefault(MetricDirectorySchema schema, int colorMetricIndex,
										   boolean isColorMetricRequired) throws BadRequestException {
		Object colorMetricDefaultValue = null;
		if (colorMetricIndex != -1) {
			assertColorMetricTypeSupported(schema, colorMetricIndex);
			// The default value is used for paths that lack a value for the color metric.
			colorMetricDefaultValue = schema.getEntry(colorMetricIndex).getValueType().getDefaultValue();
		} else {
			if (isColorMetricRequired) {
				throw new BadRequestException("Color metric required but not specified");
			}
		}
		return colorMetricDefaultValue;
	}

	private static int initAreaMetricParameters(HttpQuery query, MetricDirectorySchema schema)
			throws BadRequestException {
		// A missing area metric parameter fails here, so the -1 fallback below is reached only if
		// the parameter is present but does not yield an int.
		query.requireParameter(AREA_METRIC_PARAMETER);
		int areaMetricIndex = query.getIntParameter(TreeMapRequestOptions.AREA_METRIC_PARAMETER, -1);
		// The area metric must be numeric, because node sizes are computed from it.
		if (schema.getEntry(areaMetricIndex).getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Area metric is not numeric");
		}
		return areaMetricIndex;
	}

	/**
	 * Reads all values for parameter with the given name and concatenates them
	 * using an or to create one pattern. Returns the default value when the
	 * parameter is missing. Can throw exception if the regex is invalid.
	 */
	private static Pattern getFilePattern(HttpQuery query, String parameterName, Pattern defaultPattern)
			throws PatternSyntaxException {
		String[] fileRegexes = query.getParameters().get(parameterName);
		if (fileRegexes == null) {
			// A missing parameter gives the default pattern; only null counts as missing, so a
			// present parameter is always compiled.
			return defaultPattern;
		}

		return Pattern.compile(concatRegexesWithOr(fileRegexes));
	}

	/**
	 * Concatenates the given regular expressions with "or", wrapping each one in a
	 * group.
	 */
	private static String concatRegexesWithOr(String[] fileRegexes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fileRegexes.length; i++) {
			if (i > 0) {
				builder.append("|");
			}
			// Each regex is wrapped in a group so that its own alternations stay within it. For
			// example, ["a|b", "c"] becomes "(a|b)|(c)".
			builder.append("(").append(fileRegexes[i]).append(")");
		}
		return builder.toString();
	}

	/**
	 * Checks, whether the metric type of the color metric is supported. Only
	 * assessment, numeric and time stamp are supported here.
	 * 
	 * @throws BadRequestException
	 *             thrown if the metric type is not supported
	 */
	private static void assertColorMetricTypeSupported(MetricDirectorySchema schema, int colorMetricIndex)
			throws BadRequestException {
		EMetricValueType valueType = schema.getEntry(colorMetricIndex).getValueType();
		if (!EnumSet.of(EMetricValueType.ASSESSMENT, EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP)
				.contains(valueType)) {
			throw new BadRequestException("Unsupported metric type for color metric: " + valueType);
		}
	}
}
