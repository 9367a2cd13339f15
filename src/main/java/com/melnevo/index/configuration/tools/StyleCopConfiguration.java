/*
 * Registers one C# finding for each rule known to StyleCopRuleManager. A rule is switched off when
 * the bundled default StyleCop settings file disables it, and is YELLOW otherwise. During project
 * setup it adds a parallel trigger for StyleCopFindingsSychronizer and passes a user-supplied
 * settings file when one is set. Rule groups are mapped onto the Naming, Documentation and
 * Formatting quality indicators. Quality indicators and the settings-file option are registered
 * only when both C# and StyleCop are selected.
 */
package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.findings.StyleCopFindingsSychronizer;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.stylecop.StyleCopRuleManager;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Configuration of StyleCop findings.
 */
public class StyleCopConfiguration extends ToolConfigurationBase {

	/** Finding category of the analysis tool. */
	public static final String FINDING_CATEGORY = "stylecop";

	/** Absolute path to a custom StyleCop settings file. */
	@ConfigExposed(name = "StyleCop settings file", description = "Absolute path to a custom style cop settings file", visibility = EConfigVisibility.EXPERT)
	public String settingsFile;

	///// CONSTRUCTION

	/**
	 * Constructor.
	 */
	public StyleCopConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.STYLECOP, FINDING_CATEGORY, EAnalysisTool.STYLECOP.getName());
		try {
			// The disabled names are loaded once, before the loop, and that one set is checked for
			// every rule.
			Set<String> disabledRuleNames = loadDisabledRuleNames();
			for (StyleCopRuleManager.RuleDescription rule : StyleCopRuleManager.getInstance().getRules()) {
				// No rule is enabled as RED; a rule is either YELLOW or OFF.
				EFindingEnablement enablement = EFindingEnablement.YELLOW;
				if (disabledRuleNames.contains(rule.getName())) {
					enablement = EFindingEnablement.OFF;
				}

				FindingDescriptor finding = new FindingDescriptor(rule.getPrettyName(), tool,
						EnumSet.of(ELanguage.CS), enablement,
						rule.getDescription());
				// The findings group name is the rule name followed by its id, so name "SomeRule"
				// with id "SA0001" gives "SomeRule (SA0001)".
				registerFinding(finding, getGroup(rule.getGroup()), rule.getName() + " (" + rule.getId() + ")");
			}
		} catch (SolmeRioException | SAXException | IOException e) {
			// An exception from any rule aborts the whole constructor, so autoExpose below runs
			// only after every rule was registered.
			throw new ProjectConfigurationException(e);
		}
		autoExpose();
	}

	/** Loads standard settings file, collecting all disabled rules. */
	private static Set<String> loadDisabledRuleNames() throws SAXException, IOException {
		// This local variable shadows the settingsFile field; it always points at the bundled
		// default file, never at the user's custom file.
		File settingsFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile("stylecop/default.stylecop");
		Document document = XMLUtils.parse(settingsFile);
		Set<String> disabledRuleNames = new HashSet<>();
		// getElementsByTagName finds Rule elements at any depth in the document, not only direct
		// children.
		for (Element ruleElement : XMLUtils
				.elementNodes(document.getElementsByTagName("Rule"))) {
			if (isDisabledRule(ruleElement)) {
				// Per DOM, an element without a Name attribute yields the empty string here.
				disabledRuleNames.add(ruleElement.getAttribute("Name"));
			}
		}
		return disabledRuleNames;
	}

	/** Checks if a rule element in a StyleCop settings file is disabled or not. */
	private static boolean isDisabledRule(Element ruleElement) {
		// A rule that has no RuleSettings child counts as enabled.
		Element settingsElement = XMLUtils.getNamedChild(ruleElement, "RuleSettings");
		if (settingsElement == null) {
			return false;
		}
		for (Element booleanPropertyElement : XMLUtils.getNamedChildren(
				settingsElement, "BooleanProperty")) {
			// The first BooleanProperty named "Enabled" decides. The text "false" disables the
			// rule and "true" enables it. Any other text, such as "yes" or " true" with a leading
			// space, parses as false and so disables the rule.
			if ("Enabled".equals(booleanPropertyElement.getAttribute("Name"))) {
				return !Boolean.parseBoolean(booleanPropertyElement
						.getTextContent().toLowerCase());
			}

		}
		// If no Enabled property is present, the rule stays enabled.
		return false;
	}

	///// TEMPLATE CREATION

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		TriggerBuilder triggerBuilder = new TriggerBuilder(StyleCopFindingsSychronizer.class,
				ETriggerConcurrency.PARALLEL);

		// A null or empty path means no custom settings file, and no parameter is added.
		if (!StringUtils.isEmpty(settingsFile)) {
			triggerBuilder.addBlockParameter("settings-file.file", settingsFile);
		}

		proxy.createTrigger(triggerBuilder);

		// The trigger is created before the base class configures the project.
		super.configureProject(proxy);

	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template,
			String groupName) {
		// A switch on a String throws NullPointerException for a null group name.
		switch (groupName) {
		case "Naming Rules":
			return template.getOrCreateQualityIndicatorTemplate("Naming");
		case "Documentation Rules":
			return template.getOrCreateQualityIndicatorTemplate("Documentation");
		case "Readability Rules":
		case "Layout Rules":
		case "Spacing Rules":
		case "Ordering Rules":
			// The four layout-related groups share the single Formatting indicator.
			return template.getOrCreateQualityIndicatorTemplate("Formatting");
		default:
			return super.determineQualityIndicator(template, groupName);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void registerQualityIndicators(ConfigurationTemplate template,
			Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		// Both C# and StyleCop must be selected; if either is missing, nothing is registered.
		if (!languages.contains(ELanguage.CS) || !tools.contains(EAnalysisTool.STYLECOP)) {
			return;
		}

		// The global settings-file option is added only after the base registration and only on
		// this path.
		super.registerQualityIndicators(template, languages, tools);

		// Add the settings file option
		template.registerGlobalOption(getOptionForField("settingsFile"));
	}

}
