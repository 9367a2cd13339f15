/*
 * Sets up a review rating analysis. When its rating metric is enabled, it creates a parallel
 * trigger and a summed assessment metric in the project's code metric schema. It declares a
 * dependency on the structuring analysis and lists the metric in a "Manual Inspection" group.
 */
package org.solmerio.engine.index.configuration.analyses;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** This analysis gather SolmeRio review ratings. */
public class SolmeRioRatingConfiguration extends AnalysisConfigurationBase {

	/** Review rating metric. */
	private final MetricDescriptor ratingMetric = new MetricDescriptor("Review Rating",
			"Review rating metric based on SolmeRio ratings.");

	/** Constructor to enable auto-exposure. */
	public SolmeRioRatingConfiguration() {
		// Field initializers run before this body, so the rating metric already exists when
		// auto-exposure is called.
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// If the metric is disabled, no trigger or schema entry is created.
		if (ratingMetric.isMetricEnabled()) {
			// The trigger names its class by a string, so the compiler cannot check it.
			proxy.createTrigger(new TriggerBuilder("org.solmerio.engine.index.metrics.SolmeRioRatingSynchronizer",
					ETriggerConcurrency.PARALLEL));

			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			// The same "rating" id serves as metric key and index source; values are summed on
			// aggregation.
			schema.addMetric("rating", schema.createMetricIndexSource("rating"), "Review Rating",
					"SolmeRio Review Rating", EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		return Arrays.asList(StructuringConfiguration.class);
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// The group is registered even if the metric is disabled, and whatever the languages or
		// tools.
		template.registerAnalysisGroup(new AnalysisGroupDescriptor("Manual Inspection", ratingMetric));
	}

}
