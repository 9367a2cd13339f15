package com.melnevo.index.simulink.analysis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry.EAggregation;

/**
 * Describes a {@link SimulinkMetricAnalysisBase}: the metric it computes and how the metric is
 * shown and aggregated.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ASimulinkMetricAnalysis {

	/** The display name of the metric; also the name of its analysis group. */
	String name();

	/** The description of the metric. */
	String description();

	/** The internal name of the metric, under which its values are stored. */
	String internalName();

	/** The properties of the metric. */
	EMetricProperty[] metricProperties();

	/** The quality indicator the metric belongs to. */
	String qualityIndicator();

	/** How the metric is aggregated over directories. */
	EAggregation aggregation() default EAggregation.SUM;

	/** The value type of the metric. */
	EMetricValueType valueType() default EMetricValueType.NUMERIC;
}
