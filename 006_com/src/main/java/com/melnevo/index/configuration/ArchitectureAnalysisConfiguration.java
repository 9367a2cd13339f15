/*
 * Sets up architecture conformance for a project. configureProject creates the dependency and
 * architecture indexes, adds the synchronizer, analysis, cleanup, upload and metric triggers, and
 * registers two finding types under the "Architecture Conformance" group. Three user-facing
 * boolean options are turned into string block parameters on the type and dependency synchronizer
 * triggers, but only when the matching languages are configured. registerQualityIndicators exposes
 * the same findings and options in a template, again showing only the options that fit the given
 * languages.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;
import com.melnevo.index.architecture.ArchitectureFindingsCleaner;
import com.melnevo.index.architecture.ArchitectureMetricsMappingIndexSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceContentSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceDependenciesSynchronizer;
import com.melnevo.index.architecture.ArchitectureReferenceIndex;
import com.melnevo.index.architecture.IndexBasedArchitectureAnalysis;
import com.melnevo.index.architecture.external.ArchitectureUploadStateCleanupTrigger;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadChangeRetriever;
import com.melnevo.index.architecture.external.ExternalArchitectureUploadPersister;
import com.melnevo.index.external.update.ExternalUploadChangeRetrieverBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.ProjectModuleIndex;
import org.solmerio.engine.index.dependencies.ProjectModuleIndexSynchronizer;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndexSynchronizer;
import org.solmerio.engine.index.dependencies.UnresolvedDependenciesIndex;
import org.solmerio.engine.index.dependencies.VariableWriteDependencyIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsIndex;
import org.solmerio.engine.index.dependencies.abap.AbapThirdPartyPathsSynchronizer;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsIndex;
import org.solmerio.engine.index.dependencies.javascript.TsConfigPathsSynchronizer;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsIndexSynchronizer;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Configuration to compute and store the architecture conformance index.
 */
public class ArchitectureAnalysisConfiguration extends AnalysisConfigurationBase {

	/** Project index for the external architecture uploads commit tree. */
	public static final String EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX = "external-architecture-commit-tree";
	/** Languages for which the architecture analysis is supported. */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.ABAP,
			ELanguage.ABAP_DDIC, ELanguage.ABAP_CDS, ELanguage.XML, ELanguage.CPP, ELanguage.C, ELanguage.JAVASCRIPT,
			ELanguage.MATLAB, ELanguage.PHP, ELanguage.HANA_VIEW, ELanguage.IEC61131, ELanguage.PYTHON,
			ELanguage.SIMULINK, ELanguage.GOSU, ELanguage.KOTLIN);
	/**
	 * Defaults to false. It is always forwarded to the DependencySynchronizer trigger, and it is
	 * offered in the template whenever any supported language is present.
	 */
	@ConfigExposed(name = "Include 3rd-party dependencies", description = "Whether to consider dependencies to 3rd-party " +
			"code for which the content is not available in Melnevo. The extracted dependencies will always be type-based.")
	private boolean includeThirdPartyDependencies = false;
	/**
	 * Forwarded to both the TypeIndexSynchronizer and DependencySynchronizer triggers, but only
	 * when C or C++ is among the configured languages.
	 */
	@ConfigExposed(name = "Header resolution is case sensitive (only C/C++)", description = "Whether the resolution of header files to types is done case-sensitive. Builds on Windows systems require case-insensitive resolution, but this can lead to false dependencies on unix builds.")
	private boolean performCaseSensitiveHeaderResolution = false;

	/**
	 * Forwarded only to the DependencySynchronizer trigger, and only when ABAP is configured.
	 */
	@ConfigExposed(name = "Include intermediary types in call chain (only ABAP)", description = "Whether to " +
			" interpret intermediary types in a call chain as dependencies. An intermediary type is, for example, the " +
			"return type of m in this call: DATA(x) = l_y=>m()->f().")
	private boolean includeIntermediaryTypesInCallChain = false;

	/**
	 * Enabled as RED. It is used both as a findings schema entry in configureProject and as a
	 * template item in registerQualityIndicators.
	 */
	private final FindingDescriptor policyViolationFinding = new FindingDescriptor("Architecture violation",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.RED,
			"A violation of a dependency policy in the architecture definition.");
	/**
	 * Enabled as YELLOW and shares the supported language set and the "Architecture Conformance"
	 * group with the violation finding.
	 */
	private final FindingDescriptor unmatchedTypesFinding = new FindingDescriptor("Unmatched Types",
			EAnalysisTool.MELNEVO, SUPPORTED_LANGUAGES, EFindingEnablement.YELLOW,
			"Types that could not be mapped to an architecture component");

	/** Creates a new instance. */
	public ArchitectureAnalysisConfiguration() {
		// registerQualityIndicators looks up the exposed options by field name strings, so those
		// strings must stay in step with the three field names above.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Indexes are created before any trigger is added, and the metric triggers are added after
		// the main triggers.
		createIndexes(proxy);
		createTriggers(proxy);
		createArchitectureMetricTriggers(proxy);

		// Each entry is keyed by the group "Architecture Conformance" and the descriptor's own
		// name, which is the same group that registerQualityIndicators uses.
		proxy.addFindingsSchemaEntry("Architecture Conformance", policyViolationFinding.getName(),
				policyViolationFinding);
		proxy.addFindingsSchemaEntry("Architecture Conformance", unmatchedTypesFinding.getName(),
				unmatchedTypesFinding);
	}

	private static void createIndexes(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Both indexes use the same class, so the names "dependencies" and "inverse-dependencies"
		// are the only thing that tells them apart.
		proxy.createProjectIndex(DependencyListIndex.class, "dependencies");
		proxy.createProjectIndex(DependencyListIndex.class, "inverse-dependencies");

		proxy.createProjectIndex(TypeDependencyIndex.class);
		proxy.createProjectIndex(UnresolvedDependenciesIndex.class);
		proxy.createProjectIndex(ArchitectureAssessmentIndex.class);
		proxy.createProjectIndex(ArchitectureReferenceIndex.class);
		proxy.createProjectIndex(ProjectModuleIndex.class);
		// The name comes from a public constant, so other code can find this commit tree index by
		// the same string.
		proxy.createProjectIndex(CommitTreeIndex.class, EXTERNAL_ARCHITECTURE_COMMIT_TREE_INDEX);
		proxy.createProjectIndex(VariableWriteDependencyIndex.class);
		// The ABAP and TypeScript path indexes are created for every project, while their
		// synchronizer triggers are added only when ABAP or JavaScript is configured.
		proxy.createProjectIndex(AbapThirdPartyPathsIndex.class);
		proxy.createProjectIndex(TsConfigPathsIndex.class);
	}

	private void createTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Triggers are added in this order: the type index synchronizer, then the project module
		// synchronizer, then the dependency synchronizer.
		createTriggerForTypeIndexSynchronizer(proxy);
		proxy.createTrigger(new TriggerBuilder(ProjectModuleIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		createTriggerForDependencySynchronizer(proxy);

		proxy.createTrigger(new TriggerBuilder(IndexBasedArchitectureAnalysis.class, ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureFindingsCleaner.class, ETriggerConcurrency.PARALLEL));

		proxy.createTrigger(
				new TriggerBuilder(ArchitectureReferenceContentSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED));
		proxy.createTrigger(new TriggerBuilder(ArchitectureReferenceDependenciesSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
		// The cleanup trigger is attached to every EAnalysisState value, so it runs however a
		// revision analysis ends, and a new state value is covered with no change here.
		for (EAnalysisState state : EAnalysisState.values()) {
			proxy.addPostRevisionAnalysisTrigger(state, ArchitectureUploadStateCleanupTrigger.class);
		}

		createExternalArchitectureUploadTriggers(proxy);
		configureAbapSupport(proxy);
	}

	private void createTriggerForTypeIndexSynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {

		TriggerBuilder triggerBuilder = new TriggerBuilder(TypeIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		// For example, with languages {JAVA, C}, anyMatch is true and the parameter is set to
		// "false" by default. With {JAVA} alone, no parameter is added.
		if (Stream.of(ELanguage.CPP, ELanguage.C).anyMatch(proxy.getConfiguredLanguages()::contains)) {
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		proxy.createTrigger(triggerBuilder);
	}

	private void createTriggerForDependencySynchronizer(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(DependencySynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		// Always added. With the default value, String.valueOf produces "false".
		triggerBuilder.addBlockParameter("include-third-party-dependencies",
				String.valueOf(includeThirdPartyDependencies));
		if (Stream.of(ELanguage.CPP, ELanguage.C).anyMatch(proxy.getConfiguredLanguages()::contains)) {
			triggerBuilder.addBlockParameter("perform-case-sensitive-header-resolution",
					String.valueOf(performCaseSensitiveHeaderResolution));
		}
		if (proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			triggerBuilder.addBlockParameter("include-intermediary-types-in-call-chain",
					String.valueOf(includeIntermediaryTypesInCallChain));
		}
		// The TsConfigPathsSynchronizer trigger is created here, before the DependencySynchronizer
		// trigger built above is passed to createTrigger.
		if (proxy.getConfiguredLanguages().contains(ELanguage.JAVASCRIPT)) {
			proxy.createTrigger(new TriggerBuilder(TsConfigPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
		}
		proxy.createTrigger(triggerBuilder);
	}

	private static void configureAbapSupport(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// Projects without ABAP return early and get no AbapThirdPartyPathsSynchronizer trigger,
		// although the index was still created.
		if (!proxy.getConfiguredLanguages().contains(ELanguage.ABAP)) {
			return;
		}
		proxy.createTrigger(new TriggerBuilder(AbapThirdPartyPathsSynchronizer.class, ETriggerConcurrency.PARALLEL));
	}

	/**
	 * Creates triggers to accept external architecture uploads.
	 */
	private static void createExternalArchitectureUploadTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The retriever is scheduled through the shared periodic helper, and its builder is given
		// no concurrency mode, unlike every other trigger here.
		ExternalUploadChangeRetrieverBase.createPeriodicTrigger(proxy,
				new TriggerBuilder(ExternalArchitectureUploadChangeRetriever.class));
		proxy.createTrigger(new TriggerBuilder(ExternalArchitectureUploadPersister.class, ETriggerConcurrency.PARALLEL));
	}

	private static void createArchitectureMetricTriggers(ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		// The mapping synchronizer runs as PARALLEL, while the metrics index synchronizer below is
		// OUTPUT_ISOLATED.
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsMappingIndexSynchronizer.class,
				ETriggerConcurrency.PARALLEL));
		proxy.createTrigger(new TriggerBuilder(ArchitectureMetricsIndexSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED));
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
										  Set<EAnalysisTool> tools) {
		// This configuration is registered even when none of its languages apply, because this
		// call comes before the early return.
		template.registerConfiguration(this);

		// If none of the given languages is in SUPPORTED_LANGUAGES, the intersection is empty and
		// no findings or options are added to the template.
		if (CollectionUtils.intersectionSet(languages, SUPPORTED_LANGUAGES).isEmpty()) {
			return;
		}

		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList to allow the
		// add calls below. For example, with {JAVA, ABAP} the list ends with five items: two
		// findings, the third-party option and the intermediary option, with the header option
		// skipped because neither C nor C++ is present.
		List<ConfigurationItemBase> items = new ArrayList<>(
				Arrays.asList(policyViolationFinding, unmatchedTypesFinding,
						getOptionForField("includeThirdPartyDependencies")));
		if (languages.contains(ELanguage.ABAP)) {
			items.add(getOptionForField("includeIntermediaryTypesInCallChain"));
		}
		if (Stream.of(ELanguage.CPP, ELanguage.C).anyMatch(languages::contains)) {
			items.add(getOptionForField("performCaseSensitiveHeaderResolution"));
		}
		template.registerConfigurationItems("Architecture Conformance", "Architecture", items);
	}

	@Override
	public boolean isCoreConfiguration() {
		// Always true, so this configuration is reported as a core configuration.
		return true;
	}
}
