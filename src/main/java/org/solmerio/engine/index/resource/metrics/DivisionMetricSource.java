package org.solmerio.engine.index.resource.metrics;

/** Provides a calculated metric value computed as {@code numerator / denominator}. */
public class DivisionMetricSource extends DoubleCalculatorMetricSourceBase {

	/** {@link Serializable} */
	private static final long serialVersionUID = 1;

	/** Holds value if denominator is zero. */
	private final double defaultValueIfDenominatorZero;

	/** Constructor. */
	public DivisionMetricSource(int numeratorOffset, int denominatorOffset, double defaultValueIfDenominatorZero) {
		super(numeratorOffset, denominatorOffset);
		this.defaultValueIfDenominatorZero = defaultValueIfDenominatorZero;
	}

	/** {@inheritDoc} */
	@Override
	protected double calculateValue(double numerator, double denominator) {
		// Plain double division would give Infinity, or NaN for 0/0, so the configured default is
		// returned instead.
		if (denominator == 0) {
			return defaultValueIfDenominatorZero;
		}
		return numerator / denominator;
	}
}
