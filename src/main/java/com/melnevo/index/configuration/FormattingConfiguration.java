/*
 * Describes four Melnevo formatting findings and two line-length options, and wires them into
 * project setup and into the quality-indicator template. configureProject first creates a parallel
 * trigger for FormattingFindingsSynchronizer, which carries the current option values as string
 * block parameters. It then adds each finding to the findings schema under a category.
 * registerQualityIndicators splits the findings into a text group (non-ASCII and long lines, plus
 * both options) and a code group (multiple statements and multiple declarations). It registers
 * both groups and attaches them to the indicator named QUALITY_INDICATOR_NAME, reusing the
 * descriptor instances from the schema entries.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.findings.FormattingFindingsSynchronizer;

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
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/** A configuration for formatting quality indicator */
public class FormattingConfiguration extends AnalysisConfigurationBase {

	/** The name of the quality indicator. */
	public static final String QUALITY_INDICATOR_NAME = "Formatting";

	/**
	 * Enabled as YELLOW by default for every ELanguage value, as are the next two findings; only
	 * the long-lines finding starts OFF.
	 */
	private final FindingDescriptor multipleStatementsFinding = new FindingDescriptor("Multiple statements in same line",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Multiple statements in the same line can hamper code reading, as developers might skip reading a line early, thus missing the statement when quickly browsing code.");

	private final FindingDescriptor multipleDeclarationsFinding = new FindingDescriptor("Multiple declarations in same statement",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Multiple variable declarations in the same statement can confuse the reader as different concepts are mixed in one statement.");

	private final FindingDescriptor nonAsciiFinding = new FindingDescriptor("Non-ASCII characters",
			EAnalysisTool.MELNEVO, EnumSet.allOf(ELanguage.class), EFindingEnablement.YELLOW,
			"Non-ASCII characters in the code can lead to problems with compilers or editors on other machines due to different encodings used.");

	private final FindingDescriptor longLinesFinding = new FindingDescriptor("Long lines", EAnalysisTool.MELNEVO,
			EnumSet.allOf(ELanguage.class), EFindingEnablement.OFF,
			"Long lines can hamper editing and reading of the code as the developer has to scroll horizontally to read the entire code.");

	/**
	 * Sent to the trigger as the block parameter line-length.max-length; the default 120 becomes
	 * the string "120".
	 */
	@ConfigExposed(name = "Long lines: maximal length", description = "The maximal length of the lines in characters.")
	private int longLinesMaxLength = 120;

	/**
	 * Sent as line-length.ignore-trailing-space and rendered by Boolean.toString as "true" or
	 * "false".
	 */
	@ConfigExposed(name = "Long lines: ignore trailing space", description = "If this is true, spaces at the end of the line are not counted.")
	private boolean longLinesIgnoreTrailingSpace = true;

	public FormattingConfiguration() {

		// Field initializers have already run here, so the @ConfigExposed fields hold their
		// defaults, 120 and true, when autoExpose is called.
		autoExpose();
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		createTrigger(proxy);
		configureFindingsSchema(proxy);

	}

	private void createTrigger(ProjectCreationProxy proxy) throws ProjectConfigurationException {

		// Parameter values are read from the option fields at the moment this runs, so a later
		// change to a field does not alter a trigger already created.
		TriggerBuilder trigger = new TriggerBuilder(FormattingFindingsSynchronizer.class, ETriggerConcurrency.PARALLEL);

		trigger.addBlockParameter("line-length.max-length", Integer.toString(longLinesMaxLength));
		trigger.addBlockParameter("line-length.ignore-trailing-space",
				Boolean.toString(longLinesIgnoreTrailingSpace));

		proxy.createTrigger(trigger);
	}

	private void configureFindingsSchema(ProjectCreationProxy proxy) {

		proxy.addFindingsSchemaEntry("Formatting", "Multiple statements per line", multipleStatementsFinding);
		proxy.addFindingsSchemaEntry("Formatting", "Multiple declarations in same statement",
				multipleDeclarationsFinding);
		// The non-ASCII finding is filed under the Naming category and long lines under Metric
		// Violations, not under Formatting like the first two.
		proxy.addFindingsSchemaEntry("Naming", "Invalid characters", nonAsciiFinding);
		proxy.addFindingsSchemaEntry("Metric Violations", "Line length", longLinesFinding);
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {

		// The strings passed to getOptionForField must match the field names longLinesMaxLength
		// and longLinesIgnoreTrailingSpace, so renaming either field means changing these strings
		// too.
		AnalysisGroupDescriptor textFormattingGroup = new AnalysisGroupDescriptor("Text formatting",
				nonAsciiFinding, longLinesFinding, getOptionForField("longLinesMaxLength"),
				getOptionForField("longLinesIgnoreTrailingSpace"));
		template.registerAnalysisGroup(textFormattingGroup);

		AnalysisGroupDescriptor codeFormattingGroup = new AnalysisGroupDescriptor("Code formatting",
				multipleStatementsFinding, multipleDeclarationsFinding);
		template.registerAnalysisGroup(codeFormattingGroup);

		// Each group is registered with the template first and then added to the indicator looked
		// up by QUALITY_INDICATOR_NAME, text group before code group.
		QualityIndicatorTemplate qualityIndicator = template.getOrCreateQualityIndicatorTemplate(QUALITY_INDICATOR_NAME);
		qualityIndicator.addGroup(textFormattingGroup);
		qualityIndicator.addGroup(codeFormattingGroup);
	}

}
