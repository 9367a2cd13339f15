/*
 * Turns annotated Simulink metric and finding analysis classes into descriptors, then uses them to
 * fill project schemas, trigger parameters and quality-indicator groups. The create methods read
 * each class's annotation, register the descriptor with the base configuration and record a
 * class/descriptor pair in metricAnalyses or findingAnalyses. Those two lists are the shared state
 * that the configure methods and registerQualityIndicators later walk. Those later calls therefore
 * act only on what was created before them; on empty lists they do nothing.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.analysis.finding.LibraryLinkCountFinding;
import com.melnevo.index.simulink.analysis.finding.LoopCountFinding;
import com.melnevo.index.simulink.analysis.finding.MatlabFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.MaximumBlocksInSubsystemFinding;
import com.melnevo.index.simulink.analysis.finding.NestingDepthFinding;
import com.melnevo.index.simulink.analysis.finding.SFunctionCountFinding;
import com.melnevo.index.simulink.analysis.finding.StateflowChartCountFinding;
import com.melnevo.index.simulink.analysis.finding.SubsystemCountFinding;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/** Registers and configures all metric and finding analyses. */
public abstract class SimulinkAnalysisConfigurationBase extends AnalysisConfigurationBase {

	/** Returns the annotation for a {@link SimulinkMetricAnalysisBase}. */
	protected static ASimulinkMetricAnalysis getMetricAnalysisAnnotation(
			Class<? extends SimulinkMetricAnalysisBase> metricClass) {
		// Class.getAnnotation returns null when the annotation is absent or not kept at runtime,
		// so the check names the class that lacks it.
		ASimulinkMetricAnalysis annotation = metricClass.getAnnotation(ASimulinkMetricAnalysis.class);
		CCSMAssert.isNotNull(annotation, "Metric annotation missing for " + metricClass);
		return annotation;
	}

	/** Returns the annotation for a {@link SimulinkFindingAnalysisBase}. */
	protected static SimulinkFindingAnalysis getFindingAnalysisAnnotation(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		// Same lookup as for metrics, but for the finding annotation type.
		SimulinkFindingAnalysis annotation = findingClass.getAnnotation(SimulinkFindingAnalysis.class);
		CCSMAssert.isNotNull(annotation, "Finding annotation missing for " + findingClass);
		return annotation;
	}

	/** The list of metrics to calculate */
	protected final PairList<Class<? extends SimulinkMetricAnalysisBase>, MetricDescriptor> metricAnalyses = new PairList<>();

	/** The list of findings to create */
	protected final PairList<Class<? extends SimulinkFindingAnalysisBase>, FindingDescriptor> findingAnalyses = new PairList<>();

	/**
	 * Creates the metric descriptors for the given metrics and registers them.
	 */
	protected void createMetricDescriptors(Class<? extends SimulinkMetricAnalysisBase>[] availableMetrics) {
		// Descriptors are created in array order, and the same order drives the later
		// configuration loops. A class listed twice is registered twice.
		for (Class<? extends SimulinkMetricAnalysisBase> metricClass : availableMetrics) {
			ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricClass);
			MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());

			// The descriptor goes to the base configuration, and the class/descriptor pair is kept
			// so later steps can reach the implementing class from the descriptor.
			addMetricDescriptor(descriptor);
			metricAnalyses.add(metricClass, descriptor);
		}
	}

	/**
	 * Creates the finding descriptors for the given findings and registers them.
	 */
	protected void createFindingDescriptors(Class<? extends SimulinkFindingAnalysisBase>[] availableFindings) {
		// The annotation supplies name, default enablement and, via getFindingDescription, the
		// description text.
		for (Class<? extends SimulinkFindingAnalysisBase> findingClass : availableFindings) {
			SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingClass);
			// Finding descriptors are always tied to Simulink and to the MELNEVO tool; the
			// enablement default comes from the annotation.
			FindingDescriptor descriptor = new FindingDescriptor(annotation.name(), EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.SIMULINK), annotation.enablement(),
					getFindingDescription(findingClass, annotation));

			// Subclasses can override getFindingPropertyDescriptions. With the default, each
			// finding gets exactly one property, "Value".
			getFindingPropertyDescriptions(findingClass)
					.forEach((propertyName, propertyDescription) -> descriptor.setPropertyDescription(propertyName,
							propertyDescription));

			addFindingDescriptor(descriptor);
			findingAnalyses.add(findingClass, descriptor);
		}
	}

	/**
	 * Get the description for each property of the finding. The first part
	 * describes the name of the property, the second part its description.
	 */
	protected PairList<String, String> getFindingPropertyDescriptions(
			Class<? extends SimulinkFindingAnalysisBase> findingClass) {
		// Default hook: one entry naming the "Value" property. Overrides may return more pairs,
		// and each pair becomes a property description on the descriptor.
		PairList<String, String> descriptions = new PairList<>();
		descriptions.add("Value", "The actual value of the metric.");
		return descriptions;
	}

	/** Returns the description of a finding. */
	protected String getFindingDescription(Class<? extends SimulinkFindingAnalysisBase> findingClass,
			SimulinkFindingAnalysis annotation) {
		// Default hook returns the annotation text unchanged. Overrides receive the class as well
		// and can build a different text.
		return annotation.description();
	}

	/** Configures the project schemas for metrics */
	protected void configureMetrics(ProjectCreationProxy proxy, TriggerBuilder trigger)
			throws ProjectConfigurationException {
		// A disabled metric is skipped entirely: it gets no trigger parameter and no schema entry.
		for (int i = 0; i < metricAnalyses.size(); ++i) {
			if (metricAnalyses.getSecond(i).isMetricEnabled()) {
				// Each enabled metric adds one "metric.class" parameter holding the class's fully
				// qualified name, so the trigger can carry several such parameters.
				trigger.addBlockParameter("metric.class", metricAnalyses.getFirst(i).getName());

				ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
				MetricSchemaProxy metricSchema = proxy.getCodeMetricSchema();

				// The internal name keys both the index source and the metric, so the metric reads
				// the source created for it here.
				IMetricSource metricSource = metricSchema.createMetricIndexSource(annotation.internalName());
				metricSchema.addMetric(annotation.internalName(), metricSource, annotation.name(),
						annotation.description(), annotation.valueType(), annotation.aggregation(),
						annotation.metricProperties());
			}
		}
	}

	/** Configures the project schemas for findings */
	protected void configureFindings(ProjectCreationProxy proxy, TriggerBuilder trigger, String findingIndexPartition) {
		for (int i = 0; i < findingAnalyses.size(); ++i) {
			// Only OFF excludes a finding, so every other enablement value leads to a trigger
			// parameter and a schema entry.
			if (findingAnalyses.getSecond(i).getEnablement() != EFindingEnablement.OFF) {
				trigger.addBlockParameter("finding.class", findingAnalyses.getFirst(i).getName());
				// The entry is placed in the caller-supplied partition and keyed by the
				// descriptor's name.
				proxy.addFindingsSchemaEntry(findingIndexPartition, findingAnalyses.getSecond(i).getName(),
						findingAnalyses.getSecond(i));
			}
		}
	}

	/** Registers the analysis groups and quality indicators */
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// Each group is paired with the quality indicator it had when it was first created.
		// Metrics are grouped before findings, so if a metric named "A" creates group "A" under
		// indicator "X", a finding that names group "A" under "Y" still joins "A" under "X".
		PairList<AnalysisGroupDescriptor, String> groups = new PairList<>();
		addMetricsToAnalysisGroups(groups);
		addFindingsToAnalysisGroups(groups);

		// getOrCreateAnalysisGroup keeps group names unique in this list, so each group is
		// registered once.
		for (int i = 0; i < groups.size(); ++i) {
			AnalysisGroupDescriptor group = groups.getFirst(i);
			String qualityIndicator = groups.getSecond(i);
			// The quality-indicator template is fetched or created on demand, so several groups
			// can share one indicator.
			template.registerAnalysisGroup(group);
			// CHECKSTYLE:OFF
			template.getOrCreateQualityIndicatorTemplate(qualityIndicator).addGroup(group);
			// CHECKSTYLE:ON
		}
	}

	/** Adds the metrics to the analysis groups. */
	private void addMetricsToAnalysisGroups(PairList<AnalysisGroupDescriptor, String> groups) {
		// Add all metric analyses to their analysis groups
		for (int i = 0; i < metricAnalyses.size(); ++i) {
			// The group name is the descriptor's name, so each metric gets its own group unless a
			// name repeats.
			ASimulinkMetricAnalysis annotation = getMetricAnalysisAnnotation(metricAnalyses.getFirst(i));
			AnalysisGroupDescriptor metricsGroup = getOrCreateAnalysisGroup(groups,
					metricAnalyses.getSecond(i).getName(), annotation.qualityIndicator());
			metricsGroup.add(metricAnalyses.getSecond(i));
		}
	}

	/** Adds the findings to the analysis groups. */
	protected void addFindingsToAnalysisGroups(PairList<AnalysisGroupDescriptor, String> groups) {
		// Findings are grouped by the annotation's group name, so findings that name the same
		// group share one descriptor.
		for (int i = 0; i < findingAnalyses.size(); i++) {
			SimulinkFindingAnalysis annotation = getFindingAnalysisAnnotation(findingAnalyses.getFirst(i));
			AnalysisGroupDescriptor group = getOrCreateAnalysisGroup(groups, annotation.group(),
					annotation.qualityIndicator());
			group.add(findingAnalyses.getSecond(i));

			// The class is compared by identity, so a subclass of a listed finding does not match.
			// For each listed threshold finding, the group also receives the option that
			// getOptionForField returns for the named field. Other findings get no extra option.
			if (findingAnalyses.getFirst(i) == NestingDepthFinding.class) {
				group.add(getOptionForField("nestingDepthThresholds"));
			} else if (findingAnalyses.getFirst(i) == LibraryLinkCountFinding.class) {
				group.add(getOptionForField("libraryLinksThresholds"));
			} else if (findingAnalyses.getFirst(i) == LoopCountFinding.class) {
				group.add(getOptionForField("loopThresholds"));
			} else if (findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				group.add(getOptionForField("subsystemThresholds"));
			} else if (findingAnalyses.getFirst(i) == MatlabFunctionCountFinding.class) {
				group.add(getOptionForField("matlabFunctionThresholds"));
			} else if (findingAnalyses.getFirst(i) == MaximumBlocksInSubsystemFinding.class) {
				group.add(getOptionForField("maximumBlocksInSubsystemThresholds"));
			} else if (findingAnalyses.getFirst(i) == StateflowChartCountFinding.class) {
				group.add(getOptionForField("stateflowChartsThresholds"));
			} else if (findingAnalyses.getFirst(i) == SubsystemCountFinding.class) {
				group.add(getOptionForField("subsystemThresholds"));
			} else if (findingAnalyses.getFirst(i) == SFunctionCountFinding.class) {
				group.add(getOptionForField("sFunctionThresholds"));
			}

		}
	}

	/**
	 * Returns the analysis group with the given name from the given groups. If no
	 * such group exists, it is created and added together with the given quality
	 * indicator.
	 */
	protected AnalysisGroupDescriptor getOrCreateAnalysisGroup(PairList<AnalysisGroupDescriptor, String> groups,
			String groupName, String qualityIndicatorName) {

		// A linear search by name that returns the first group whose name equals groupName.
		for (int i = 0; i < groups.size(); ++i) {
			if (groups.getFirst(i).getName().equals(groupName)) {
				return groups.getFirst(i);
			}
		}

		// The quality indicator is stored only when the group is created. A later call for an
		// existing group ignores the qualityIndicatorName it passes.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(groupName);
		groups.add(group, qualityIndicatorName);
		return group;
	}

}
