/*
 * Configures a C# formatting check based on StyleCop. registerQualityIndicators shows one analysis
 * group, with the finding and the settings-file and threshold options, only when C# is among the
 * languages. Unless the finding is switched OFF, configureProject creates a CSFormattingAnalyzer
 * trigger that gets both option values as block parameters, and then adds the finding under
 * "Formatting". The nested validator rejects a settings path that is empty or cannot be read.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.CSFormattingAnalyzer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.IOptionValueValidator;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration class for triggering C# formatting analysis
 */
public class CSFormattingConfiguration extends AnalysisConfigurationBase {

	/**
	 * Option value validator that ensures that the given StyleCop settings file can
	 * actually be read.
	 */
	public static class StyleCopSettingsFileOptionValidator implements IOptionValueValidator {

		/** {@inheritDoc} */
		@Override
		public void validate(String value) throws ProjectConfigurationException {
			// An empty value fails here, before any file system access.
			if (StringUtils.isEmpty(value)) {
				throw new ProjectConfigurationException("No StyleCop settings file provided");
			}
			// A relative path is resolved against the process working directory, because File does
			// not require an absolute path.
			File settingsFile = new File(value);
			// canRead also returns false when the file does not exist, so a missing file gets the
			// same message as an unreadable one.
			if (!settingsFile.canRead()) {
				throw new ProjectConfigurationException("Cannot read StyleCop settings file: " + value);
			}
		}
	}

	/** Message of the finding */
	private static final String FINDING_MESSAGE = "Ensure usage of code formatter";

	/** Finding descriptor for the formatting violations findings. */
	private final FindingDescriptor formattingViolationsFinding = new FindingDescriptor(FINDING_MESSAGE,
			EAnalysisTool.MELNEVO, EnumSet.of(ELanguage.CS), EFindingEnablement.YELLOW,
			"The file exhibits multiple violations of StyleCop formatting rules. Ensure reformatting the"
					+ " source code prio to check-in.");

	/** Configuration parameter for settings file option */
	@ConfigExposed(name = "StyleCop settings file", description = "Absolute path to the StyleCop settings file with the formatting, spacing and ordering rules to adhere to.", validator = StyleCopSettingsFileOptionValidator.class)
	public String styleCopSettingsFile = null;

	/** Configuration parameter for violation threshold */
	@ConfigExposed(name = "Threshold for number of violations", description = "Threshold for number of formatting violations for which a finding will be created. If the violation count is below the threshold, no finding will be created")
	public int violationsThreshold = 5;

	/**
	 * Constructor
	 */
	public CSFormattingConfiguration() {
		// Binds the @ConfigExposed fields as options, which registerQualityIndicators later looks
		// up by the field names "styleCopSettingsFile" and "violationsThreshold".
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		// For projects without C#, neither the group nor its options are registered.
		if (!languages.contains(ELanguage.CS)) {
			return;
		}

		AnalysisGroupDescriptor analysisGroup = new AnalysisGroupDescriptor(
				"Ensure usage of C# code formatter", formattingViolationsFinding,
				getOptionForField("styleCopSettingsFile"), getOptionForField("violationsThreshold"));

		template.registerAnalysisGroup(analysisGroup);
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// With the finding switched OFF, neither the trigger nor the schema entry is created.
		if (formattingViolationsFinding.getEnablement() == EFindingEnablement.OFF) {
			return;
		}

		TriggerBuilder triggerBuilder = new TriggerBuilder(CSFormattingAnalyzer.class, ETriggerConcurrency.PARALLEL);
		triggerBuilder.addBlockParameter("settings-file.file", styleCopSettingsFile);
		// The threshold defaults to 5; according to the option description, a file with 4
		// violations then produces no finding.
		triggerBuilder.addBlockParameter("violations.threshold", String.valueOf(violationsThreshold));
		proxy.createTrigger(triggerBuilder);

		// The schema key "EnsureUsageOfCodeFormatter" differs from the descriptor's display name,
		// which is the finding message.
		proxy.addFindingsSchemaEntry("Formatting", "EnsureUsageOfCodeFormatter", formattingViolationsFinding);
	}

}
