package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * Represents the findings density for a metric. Gets derived from a {@link FindingsCountMetric}.<br>
 * The density is calculated as findings per 1000 lines of code.
 */
public class FindingsDensityMetric extends FindingsMetricBase {

	/**
	 * This is the scale factor: a raw value of 0.004 findings per line becomes a density of 4 per
	 * 1,000 lines.
	 */
	private static final int FINDINGS_DENSITY = 1000;

	/** Translated string of {@link #FINDINGS_DENSITY} for the description e.g. "1,000". */
	protected static final String FINDINGS_DENSITY_STRING = String.format(Locale.US, "%,d", FINDINGS_DENSITY);

	/** Beginning of the name */
	public static final String BASE_NAME = "Findings Density";

	/** Beginning of the description */
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	/** Beginning of description for the normalized metric */
	protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per " + FINDINGS_DENSITY_STRING
			+ " lines of code";

	/** Beginning of description for raw metric */
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per line of code";

	/** Suffix for the id of "raw" metrics */
	protected static final String RAW_SUFFIX = "-raw";

	/** The id of the raw metric. */
	protected final String rawId;

	/** The name of the raw metric. */
	protected final String rawName;

	/** The description of the raw metric. */
	protected final String rawDescription;

	/** The findings count metric density is built upon. */
	private final FindingsCountMetric baseMetric;

	/** Constructor. */
	public FindingsDensityMetric(FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		super(generateIdFromName(BASE_NAME + MetricNames.getColorString(color, "-", "")),
				BASE_NAME + MetricNames.getColorString(color, " (", ")", true),
				String.format(BASE_DESCRIPTION, MetricNames.getColorString(color, " ", "")), color);

		// This check applies only to this constructor; the single-category constructor does not
		// compare colors.
		CCSMAssert.isTrue(referenceMetric.color == color,
				"Findings density must have the same color as reference metric");
		baseMetric = referenceMetric;
		// The raw id must differ from the visible id, because both are registered in the schema.
		rawId = id + RAW_SUFFIX;
		rawName = "Raw " + name;
		rawDescription = String.format(RAW_BASE_DESCRIPTION, MetricNames.getColorString(color, " ", ""));
	}

	/**
	 * Constructor for density metrics of a single category. The id of the raw metric is computed as id-raw.
	 */
	public FindingsDensityMetric(String id, String categoryName, String description,
			String rawDescription, FindingsCountMetric referenceMetric, ETrafficLightColor color) {
		super(id, BASE_NAME + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true), description,
				color);

		// The raw id follows the same "-raw" suffix rule as in the project-wide constructor.
		this.rawId = id + RAW_SUFFIX;
		this.rawName = "Raw " + BASE_NAME + " in " + categoryName + MetricNames.getColorString(color, " (", ")", true);
		this.rawDescription = rawDescription;
		this.baseMetric = referenceMetric;
	}

	/** {@inheritDoc} */
	@Override
	public void registerInSchema(MetricSchemaProxy schema) throws ProjectConfigurationException {
		// The raw density metric is hidden
		schema.addMetric(getRawId(), schema.createDivisionMetricSource(baseMetric.getId(), "loc"), getRawName(),
				getRawDescription(), EMetricValueType.NUMERIC, null, EMetricProperty.HIDDEN);
		// The visible metric scales the hidden raw metric, so the raw metric must be registered
		// first. Both use a null aggregation.
		schema.addMetric(getId(), schema.createNormalizationMetricSource(getRawId(), FINDINGS_DENSITY), getName(),
				getDescription(), EMetricValueType.NUMERIC, null);
	}

	/** Returns {@link #rawId} */
	protected String getRawId() {
		return rawId;
	}

	/** Returns {@link #rawName} */
	protected String getRawName() {
		return rawName;
	}

	/** Returns {@link #rawDescription} */
	protected String getRawDescription() {
		return rawDescription;
	}
}
