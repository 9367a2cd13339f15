/*
 * Sets up repository-based architecture conformance analysis for a project. configureProject
 * creates the dependency, type, Simulink, external-upload, metrics-mapping and architecture
 * indexes first, then creates the triggers for dependency extraction, analysis, reference
 * synchronization, upload cleanup, external upload retrieval and persistence, and architecture
 * metrics. After that it adds the two finding types to the findings schema under one group.
 * registerQualityIndicators shows that same group and its options in the configuration template
 * only when the given languages overlap the supported set. The two boolean options live in fields
 * that autoExpose binds, and createTriggers reads them to fill the dependency synchronizer's block
 * parameters.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadIndex;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ESchedulingParameter;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ExternalDependencyIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Melnevo analysis configuration for repository based architecture analysis.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/** The index id of the {@link RepositoryChangeIndex} for externally uploaded architecture definitions. */
	public static final String EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX = "external-architecture-upload-changes";

	/** The index id of the {@link CommitTreeIndex} for externally uploaded architecture definitions. */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";

	/**
	 * One constant names both the findings schema group in configureProject and the analysis group
	 * in registerQualityIndicators, so the two names always match.
	 */
	public static final String ARCHITECTURE_CONFORMANCE_GROUP = "Architecture Conformance";

	/**
	 * Serves as the language set of both finding descriptors and as the filter in
	 * registerQualityIndicators, where no overlap with these languages means no analysis group is
	 * registered.
	 */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS,
			ELanguage.ABAP, ELanguage.ABAP_DDIC, ELanguage.XML, ELanguage.CPP, ELanguage.JAVASCRIPT, ELanguage.MATLAB,
			ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON, ELanguage.SIMULINK);

	/**
	 * Defaults to false and reaches the dependency synchronizer as the string "true" or "false"
	 * under the block parameter "third-party-dependencies.include".
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party code for which the content is not available in Melnevo. The extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;

	/**
	 * Forwarded to the dependency synchronizer only when ABAP is among the configured languages;
	 * otherwise the block parameter is not set at all.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = "Whether to "
			+ " interpret intermediary types in a call chain as dependencies. An intermediary type is,"
			+ " for example, the return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/** Finding descriptor for policy violations. */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");

	/** Finding descriptor for unmatched types. */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/** Constructor */
	public ArchitectureAnalysisConfiguration() {
		// Turns the @ConfigExposed fields into options; getOptionForField below looks them up by
		// field name, so renaming a field breaks those lookups.
		autoExpose();
	}

	/**
	 * Runs index creation, then the main triggers, then the metric triggers, and only then the
	 * findings schema entries, each keyed by the descriptor's own name.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);

		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry(ARCHITECTURE_CONFORMANCE_GROUP, unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	/** Create analysis specific indexes */
	private static void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The same index class is created twice, so the ids "dependencies" and
		// "inverse-dependencies" are what keep the two instances apart.
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");
		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(TypeIndex.class);
		proxy.createProjectIndex(SimulinkModelInfoIndex.class);
		proxy.createProjectIndex(SimulinkDataDictionaryIndex.class);
		proxy.createProjectIndex(ExternalDependencyIndex.class);
		proxy.createProjectIndex(ArchitectureUploadAnalysisStateIndex.class);
		proxy.createProjectIndex(ExternalArchitectureUploadIndex.class);
		proxy.createProjectIndex(MetricsToArchitectureMetricsMappingIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);

		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		// These two instances get the public constant ids, so other code can address the
		// external-upload change and commit-tree indexes by the same strings.
		proxy.createProjectIndex(RepositoryChangeIndex.class, EXTERNAL_ARCHITECTURE_UPLOAD_CHANGES_INDEX);
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);

	}

	/** Create analysis triggers */
	private void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// The type and project-module synchronizers are created with OUTPUT_ISOLATED concurrency,
		// like the dependency synchronizer below, whereas the analysis and findings cleaner use
		// PARALLEL.
		proxy.createTrigger(new TriggerBuilder(TypeIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(
				new TriggerBuilder(ProjectModuleIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));

		TriggerBuilder dependencySynchronizer = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// String.valueOf turns the boolean field into "true" or "false" for the block parameter.
		dependencySynchronizer.addBlockParameter("third-party-dependencies.include",
				String.valueOf(includeThirdPartyDependencies));

		// This check uses the proxy's configured languages, while registerQualityIndicators checks
		// its languages argument; both gate the same ABAP-only option.
		if (proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			dependencySynchronizer.addBlockParameter("include-intermediary-types-in-call-chain.include",
					String.valueOf(includeIntermediaryTypesInCallChain));
		}
		proxy.createTrigger(dependencySynchronizer);

		proxy.createTrigger(new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));

		// Both reference synchronizers get identical settings: a maximum delta size of 1 and
		// merged input deltas.
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE,
						String.valueOf(1))
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED).setSchedulingParameter(ESchedulingParameter.MAX_DELTA_SIZE,
						String.valueOf(1))
				.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, String.valueOf(true)));

		// The cleanup trigger is registered once for every EAnalysisState value, so a constant
		// added to the enum is covered without changing this loop.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		// Upload triggers are created last in createTriggers, after the reference synchronizers.
		createExternalArchitectureUploadTriggers(proxy);
	}

	/**
	 * Create external architecture upload triggers.
	 */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Runs periodically to check for changes
		ExternalUploadChangeRetrieverBase
				.createPeriodicTrigger(proxy, new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class));

		// The persister runs with PARALLEL concurrency, unlike the periodic change retriever,
		// which is built through ExternalUploadChangeRetrieverBase.
		proxy.createTrigger(
				new TriggerBuilder(ExternalArchitectureUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	/** Create analysis triggers */
	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		// The mapping synchronizer runs in parallel, while the metrics synchronizer below is
		// output-isolated and merges input deltas; Boolean.toString(true) gives the same "true"
		// string as String.valueOf elsewhere.
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(
				new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED)
						.setSchedulingParameter(ESchedulingParameter.MERGE_INPUT_DELTAS, Boolean.toString(true)));
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// Registration of this configuration happens before the language check, so it takes place
		// even when the method returns early.
		template.registerConfiguration(this);

		// Example: for languages {ABAP} the intersection is {ABAP}, so the method goes on and also
		// adds the ABAP option; for an empty set it returns here.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// The group bundles both finding descriptors with the third-party option, which
		// getOptionForField finds by the field's name.
		AnalysisGroupDescriptor conformanceGroup = new AnalysisGroupDescriptor(ARCHITECTURE_CONFORMANCE_GROUP,
				policyViolationFinding, unmatchedTypesFinding, getOptionForField("includeThirdPartyDependencies"));

		if (languages.contains(ELanguage.ABAP)) {
			conformanceGroup.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		template.registerAnalysisGroup(conformanceGroup);

		// The "Architecture" quality indicator template holds exactly one group, the conformance
		// group built above.
		template.registerQualityIndicatorTemplate(
				new QualityIndicatorTemplate("Architecture", new AnalysisGroupDescriptor[] { conformanceGroup }));

	}

	/** {@inheritDoc} */
	@Override
	public boolean isCoreConfiguration() {
		// Returns a fixed true for every instance.
		return true;
	}
}
