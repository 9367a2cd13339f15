package com.melnevo.service.testgap.table;

import org.solmerio.engine.index.shared.EMetricValueType;

/**
 * Defines the interface for all values produced by test gap calculation and aggregation.
 */
public interface ITgaValue {

	/** Returns an object that is used to serialize the {@link ITgaValue} to json. */
	Object getSerializableValue();

	/** Returns the value type of this {@link ITgaValue}. */
	EMetricValueType getValueType();
}
