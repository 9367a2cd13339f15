/*
 * Holds a metric's name and color for trend charts as an immutable pair that can be written to and
 * read from JSON and Java serialization. Jackson rebuilds it through the annotated constructor,
 * using the same "name" and "color" keys that label the fields. Equality and hashing both use
 * exactly these two fields.
 */
package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * TrendChart metadata (name and color)
 */
@ExportToJavaScript
public class TrendChartMetric implements Serializable {

	/** Version used during serialization. */
	private static final long serialVersionUID = 1;

	/** Property name for {@link #name}. */
	private static final String PROPERTY_NAME = "name";

	/** Property name for {@link #color}. */
	private static final String PROPERTY_COLOR = "color";

	@JsonProperty(PROPERTY_NAME)
	private final String name;

	@JsonProperty(PROPERTY_COLOR)
	private final String color;

	/**
	 * Neither argument is checked, so a null name or color is stored as given; the null-tolerant
	 * comparisons below handle that.
	 */
	@JsonCreator
	public TrendChartMetric(@JsonProperty(PROPERTY_NAME) String name, @JsonProperty(PROPERTY_COLOR) String color) {
		this.name = name;
		this.color = color;
	}

	/** {@link #name} */
	public String getName() {
		return name;
	}

	/** {@link #color} */
	public String getColor() {
		return color;
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields that equals compares, so equal metrics always get equal hash
		// codes in sets and maps.
		return Objects.hash(name, color);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// The instanceof test is false for null, so comparing with null returns false here.
		if (!(obj instanceof TrendChartMetric)) {
			return false;
		}
		TrendChartMetric other = (TrendChartMetric) obj;
		return Objects.equals(name, other.name) && Objects.equals(color, other.color);
	}

}
