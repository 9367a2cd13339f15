package org.solmerio.engine.index.system_info;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.OptionalDouble;

/**
 * A key-value pair in a {@link SystemInfoFragmentBase}. If a numeric value needs to be passed on, it is provided in
 * addition to its {@link String} representation: this is used for in-product graphs of system loads and other
 * parameters, so the {@link String} representation will include a textual indicator like "%" or "GB" but the numeric
 * value can be plotted elsewhere.
 */
public class SystemInfoEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Default number format used in strings, always uses period as decimal separator. */
	public static final NumberFormat FORMAT = NumberFormat.getInstance(Locale.US);

	static {
		// Example: 12.345 formats as "12.3" and 5.0 as "5".
		FORMAT.setMaximumFractionDigits(1);
		FORMAT.setMinimumFractionDigits(0);
	}

	/** Property name in the relevant machine */
	@JsonProperty("name")
	private final String name;

	/** Human-readable value */
	@JsonProperty("value")
	private final String value;

	/** Numeric value if any, negative numbers are interpreted as "no numeric value" */
	@JsonProperty("numericValue")
	private final double numericValue;

	/** Constructor for a non-numeric value */
	public SystemInfoEntry(String name, String value) {
		// -1 marks "no numeric value"; getNumericValue treats any negative number this way.
		this(name, value, -1);
	}

	/** Constructor for a numeric value. The numeric value of this entry is set to the given number */
	public SystemInfoEntry(String name, double value) {
		// Text and number come from the same value, e.g. 3 gives "3" and 3.0.
		this(name, FORMAT.format(value), value);
	}

	/** Full constructor */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** Gets the property name in the relevant machine */
	public String getName() {
		return name;
	}

	/** Gets the human-readable value */
	public String getValue() {
		return value;
	}

	/** Gets the numeric value if any */
	public OptionalDouble getNumericValue() {
		// A real negative number is also reported as empty, while zero still counts as a value.
		if (numericValue < 0) {
			return OptionalDouble.empty();
		}

		return OptionalDouble.of(numericValue);
	}
}
