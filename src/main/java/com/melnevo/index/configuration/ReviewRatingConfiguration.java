/*
 * Registers the review rating analysis for a project, but only when the rating metric is enabled:
 * a parallel synchronizer trigger, an assessment metric named "rating" that is summed, an upload
 * index, a separately named commit tree index, a periodic change retriever, a parallel change
 * persister and a status index. It lists the structuring configuration as required. It also
 * registers a "Code review" analysis group holding the rating metric, whatever the languages or
 * tools.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;
import com.melnevo.index.metrics.ReviewRatingSynchronizer;
import com.melnevo.index.reviews.ElementReviewChangePersister;
import com.melnevo.index.reviews.ElementReviewChangeRetriever;
import com.melnevo.index.reviews.ElementReviewStatusIndex;
import com.melnevo.index.reviews.ElementReviewUploadIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.analyses.StructuringConfiguration;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/** Configures the creation of review rating metrics. */
public class ReviewRatingConfiguration extends AnalysisConfigurationBase {

	/** The metric which is calculated as metric in Melnevo. */ 
	private final MetricDescriptor ratingMetric;
	
	public ReviewRatingConfiguration() {
		// The descriptor is assigned before the inherited autoExpose() call, which runs last in
		// the constructor.
		ratingMetric = new MetricDescriptor("Review Rating", "Assessment metric for a file-based review rating.");
		autoExpose();
	}
	
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		
		// When the rating metric is disabled, nothing at all is created for the project: no
		// triggers, no metric schema entry and no indexes.
		if (ratingMetric.isMetricEnabled()) {
			proxy.createTrigger(
					new TriggerBuilder(ReviewRatingSynchronizer.class, ETriggerConcurrency.PARALLEL));
			
			MetricSchemaProxy schema = proxy.getCodeMetricSchema();
			
			// The metric key and its index source both use "rating". Its values are assessments
			// and are combined with SUM aggregation.
			schema.addMetric("rating",
					schema.createMetricIndexSource("rating"), "Review Rating",
					"Review rating assessment",
					EMetricValueType.ASSESSMENT, MetricDirectorySchemaEntry.EAggregation.SUM);
			
			proxy.createProjectIndex(ElementReviewUploadIndex.class);
			// Unlike the upload index above, this commit tree index gets an explicit name,
			// element-review-commit-tree.
			proxy.createProjectIndex(CommitTreeIndex.class, "element-review-commit-tree");
			
			// The retriever goes through ExternalUploadChangeRetrieverBase.createPeriodicTrigger
			// instead of proxy.createTrigger, and no concurrency mode is given for it here.
			ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
					new TriggerBuilder(ElementReviewChangeRetriever.class));
			
			proxy.createTrigger(
					new TriggerBuilder(ElementReviewChangePersister.class, ETriggerConcurrency.PARALLEL));

			proxy.createProjectIndex(ElementReviewStatusIndex.class);
		}
	}

	@Override
	public List<Class<? extends AnalysisConfigurationBase>> getRequiredConfigurations() {
		// Arrays.asList returns a fixed-size list, so callers cannot add to it.
		return Arrays.asList(StructuringConfiguration.class);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// This group is registered even when the metric is disabled, unlike the project setup in
		// configureProject.
		template.registerAnalysisGroup(new AnalysisGroupDescriptor("Code review", ratingMetric));
	}

}
