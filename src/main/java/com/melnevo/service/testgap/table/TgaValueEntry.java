package com.melnevo.service.testgap.table;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Entry of a TGA table. This class contains the concrete value data that is displayed to the user.
 */
@ExportToJavaScript
public class TgaValueEntry {

	/** The JSON property for the name. */
	private static final String NAME_PROPERTY = "name";

	/** The JSON property for the description. */
	private static final String DESCRIPTION_PROPERTY = "description";

	/** The JSON property for the value type. */
	private static final String VALUE_TYPE_PROPERTY = "valueType";

	/** The JSON property for the subtype name. */
	private static final String SUBTYPE_PROPERTY = "subType";

	/** The JSON property for the value. */
	private static final String VALUE_PROPERTY = "value";

	/** The JSON property for the figure type. */
	private static final String FIGURE_PROPERTY = "figure";

	/** The name of the figure (e.g. 'Test Gap' ). */
	@JsonProperty(NAME_PROPERTY)
	private String name;

	/** The description of the test gap value. Used as tool tip description. */
	@JsonProperty(DESCRIPTION_PROPERTY)
	private String description;

	/** The name of the value type (e.g. ASSESSMENT). */
	@JsonProperty(VALUE_TYPE_PROPERTY)
	private EMetricValueType valueType;

	/** The name of the subtype value type (e.g. 'NUMERIC'). */
	@JsonProperty(SUBTYPE_PROPERTY)
	private EMetricValueType subType;

	/** The value (usually a counter map). */
	@JsonProperty(VALUE_PROPERTY)
	private Object value;

	/** The figure type. */
	@JsonProperty(FIGURE_PROPERTY)
	private ETgaFigure figure;

	/** Constructor of a single TGA value entry. */
	public TgaValueEntry(String name, String description, EMetricValueType valueType, ITgaValue testGapValue) {
		// The calling constructor of this one then sets the figure afterwards; when this
		// constructor is used alone, figure stays null.
		super();
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		// The subtype comes from the value itself, such as NUMERIC or COUNTER_SET, while valueType
		// is set by the caller.
		this.subType = testGapValue.getValueType();
		// The value is stored exactly as getSerializableValue returns it, so for an assessment it
		// is that assessment's own map.
		this.value = testGapValue.getSerializableValue();
	}

	/** Constructor of a single TGA entry used to deserialize JSON into Java objects. */
	@JsonCreator
	public TgaValueEntry(@JsonProperty(NAME_PROPERTY) String name,
			@JsonProperty(DESCRIPTION_PROPERTY) String description,
			@JsonProperty(VALUE_TYPE_PROPERTY) EMetricValueType valueType,
			@JsonProperty(SUBTYPE_PROPERTY) EMetricValueType subType,
			@JsonProperty(VALUE_PROPERTY) Object value, @JsonProperty(FIGURE_PROPERTY) ETgaFigure figure) {
		// This is used for JSON input, so every field, including figure, is taken exactly as given
		// and may be null.
		super();
		this.name = name;
		this.description = description;
		this.valueType = valueType;
		this.subType = subType;
		this.value = value;
		this.figure = figure;
	}

	/** Constructor of a single TGA value entry. */
	public TgaValueEntry(ETgaFigure figure, ITgaValue value) {
		// valueType is always COUNTER_SET on this path, even for a numeric figure; the real kind
		// of the value is in subType.
		this(figure.getDisplayName(), figure.getDescription(), EMetricValueType.COUNTER_SET, value);
		this.figure = figure;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the actual value. */
	public Object getValue() {
		return value;
	}
}
