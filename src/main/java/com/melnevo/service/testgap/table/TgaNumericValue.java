package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/**
 * Numeric value holding the number of test gaps.
 */
public class TgaNumericValue implements ITgaValue {

	/** The number of test gaps. */
	private Integer testGaps;

	/** Creates a new {@link TgaNumericValue} with the given test gap count. */
	public TgaNumericValue(Integer testGaps) {
		// The count may be null, and it is then serialized as a JSON null.
		this.testGaps = testGaps;
	}

	/** Returns an object that is used to serialize the {@link ITgaValue} to json. */
	@Override
	public Object getSerializableValue() {
		return testGaps;
	}

	/** Returns the value type of this {@link ITgaValue}. */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}
}
