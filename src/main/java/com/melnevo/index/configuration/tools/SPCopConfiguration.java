/*
 * Builds the SPCop finding catalogue from a bundled JSON resource when the configuration is
 * constructed. Each JSON entry is deserialized into a Rule and registered as an XML finding under
 * an analysis group named after its category. A rule's default enablement comes from
 * getEnablement: ids in DISABLED_RULES are switched off, and every other rule gets the
 * traffic-light color of its severity. Groups named in DISABLED_CATEGORIES get no quality
 * indicator, while all other groups use the base class's choice.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.report.parser.ESpCopSeverity;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Configuration of descriptions for SPCop rules
 */
public class SPCopConfiguration extends ToolConfigurationBase {

	/** Rules that are disabled by default. */
	private static final Set<String> DISABLED_RULES = new HashSet<>(
			Arrays.asList("SPC042104", "SPC082101", "SPC150207",
					"SPC155501",
					"SPC155701", "SPC155702",
					"SPC155703", "SPC156101"));

	/** Disabled categories. */
	private static final Set<String> DISABLED_CATEGORIES = new HashSet<>(Arrays.asList(
			"Customization",
			"Sandboxed Compatibility",
			"SharePoint 2007 Compatibility",
			"SharePoint 2010 Compatibility"));

	/** Path to the json file. */
	private static final String SPCOP_RULES_JSON_FILE = "spcop/spcop-rules.json";

	/**
	 * @see ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String)
	 */
	public SPCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.SPCOP, "SPCop", "SPCop");

		// Register descriptions and severities
		File rulesFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(SPCOP_RULES_JSON_FILE);
		try {
			String content = FileSystemUtils.readFileUTF8(rulesFile);
			// The whole file is read and parsed in one pass, so a read or parse failure stops
			// registration before any rule is added.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(content, Rule[].class);

			for (Rule rule : rules) {

				// Create the finding description
				FindingDescriptor finding = new FindingDescriptor(rule.message, tool,
						EnumSet.of(ELanguage.XML), getEnablement(rule), rule.description);

				// Assign the finding group names
				String findingsGroupName = rule.type + " (" + rule.id + ") [" + rule.severity + ", "
						+ rule.category + "]";
				// The group name has the form "type (id) [severity, category]". For example, type
				// "Naming", id "SPC042104", severity "High" and category "Customization" give
				// "Naming (SPC042104) [High, Customization]". A missing type or severity appears
				// as the text "null".
				registerFinding(finding, getGroup(rule.category), findingsGroupName);
			}
		} catch (IOException | SolmeRioException e) {
			// Only IOException and SolmeRioException are wrapped here. The IllegalStateException
			// from getEnablement is unchecked, so it leaves the constructor unwrapped.
			throw new ProjectConfigurationException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
			String groupName) {
		// This is an exact, case-sensitive match on the whole group name.
		if (DISABLED_CATEGORIES.contains(groupName)) {
			return null;
		}

		return super.determineQualityIndicator(template, groupName);
	}

	/** Gets the default enablement of the (enabled) rule. */
	private static final EFindingEnablement getEnablement(Rule rule) {

		// The disabled list is checked first, so the severity of a disabled rule is never parsed.
		if (DISABLED_RULES.contains(rule.id)) {
			return EFindingEnablement.OFF;
		}

		ESpCopSeverity ssvSeverity = EnumUtils.valueOf(ESpCopSeverity.class, rule.severity);
		ETrafficLightColor color = ssvSeverity.getColor();
		// Only RED and YELLOW colors map to an enablement. Any other color throws and aborts
		// construction of the configuration.
		switch (color) {
		case RED:
			return EFindingEnablement.RED;
		case YELLOW:
			return EFindingEnablement.YELLOW;
		default:
			throw new IllegalStateException("Unexpected color '" + color + "' for severity:" + rule.severity);
		}
	}

}
