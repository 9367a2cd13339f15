/*
 * Defines three Melnevo general-check findings (commented-out code, empty blocks and missing
 * code), plus two options that relax the empty-block check for methods and for types.
 * configureProject creates a parallel trigger for GeneralFindingsSynchronizer that carries both
 * options as string block parameters, then records each finding in the findings schema.
 * registerQualityIndicators puts all three findings and both options into one group named
 * GENERAL_CHECKS_GROUP_NAME. It registers that group with the template and adds it to the
 * code-anomalies indicator obtained from AnalysisContributor.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.GeneralFindingsSynchronizer;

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
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** Configuration for built-in general checks. */
public class GeneralChecksConfiguration extends AnalysisConfigurationBase {

	/** The name of the general checks group. */
	public static final String GENERAL_CHECKS_GROUP_NAME = "General checks (built-in)";

	/**
	 * Like the other two findings here, this one is enabled as YELLOW by default for every
	 * ELanguage value.
	 */
	private final FindingDescriptor commentedCodeFinding = new FindingDescriptor("Commented-out code",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Commented-out code makes it hard for a reader to determine whether the code can be deleted or is just commented out temporarily. "
					+ "In the context of version control systems, commented-out code should not be necessary. Detecting "
					+ "commented-out code is performed heuristically, by looking for code-like patterns, such as trailing semicolons or "
					+ "many operators. If your commenting style uses these frequently also for non-code comments, consider disabling this check.");

	private final FindingDescriptor emptyBlockFinding = new FindingDescriptor("Empty blocks", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Empty blocks are typically not required and can confuse the reader as it is unclear if the empty block was intended or should be filled later on. To clarify this, developers should place an explanatory comment into the block.");

	/**
	 * Sent to the trigger as empty-methods.allow; the default true yields the string "true".
	 */
	@ConfigExposed(name = "Empty blocks: allow empty methods", description = "If this is true, empty methods are still allowed even if they technically are empty blocks.")
	private boolean emptyBlockAllowEmptyMethods = true;

	/**
	 * Sent to the trigger as empty-types.allow, converted the same way as the empty-methods
	 * option.
	 */
	@ConfigExposed(name = "Empty blocks: allow empty types", description = "If this is true, empty types are still allowed even if they technically are empty blocks.")
	private boolean emptyBlockAllowEmptyTypes = true;

	private final FindingDescriptor missingCodeFinding = new FindingDescriptor("Missing code", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Source files should contain at least one line of source code to "
					+ "be useful. If the file only contains documentation it should be moved to a more appropriate place.");

	public GeneralChecksConfiguration() {

		// Field initializers have already run, so both exposed flags hold their default true when
		// autoExpose is called.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Parameter values are taken from the option fields when configureProject runs, and the
		// trigger is created before the schema entries are added.
		TriggerBuilder trigger = new TriggerBuilder(GeneralFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);
		trigger.addBlockParameter("empty-methods.allow", Boolean.toString(emptyBlockAllowEmptyMethods));
		trigger.addBlockParameter("empty-types.allow", Boolean.toString(emptyBlockAllowEmptyTypes));
		proxy.createTrigger(trigger);

		configureFindingsSchema(proxy);
	}

	private void configureFindingsSchema(ProjectCreationProxy proxy) {

		// Commented-out code goes under the Comments category, while empty blocks and missing code
		// go under General Checks.
		proxy.addFindingsSchemaEntry("Comments", "Commented Out Code", commentedCodeFinding);
		proxy.addFindingsSchemaEntry("General Checks", "Empty blocks", emptyBlockFinding);
		proxy.addFindingsSchemaEntry("General Checks", "Missing Code", missingCodeFinding);

	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// The descriptor receives the two empty-block options right after emptyBlockFinding and
		// before missingCodeFinding, and the option strings must match the field names exactly.
		AnalysisGroupDescriptor group = new AnalysisGroupDescriptor(GENERAL_CHECKS_GROUP_NAME,
				commentedCodeFinding, emptyBlockFinding, getOptionForField("emptyBlockAllowEmptyMethods"),
				getOptionForField("emptyBlockAllowEmptyTypes"), missingCodeFinding);
		template.registerAnalysisGroup(group);
		// The same group object is both registered with the template and attached to the indicator
		// returned by AnalysisContributor.
		AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template).addGroup(group);
	}

}
