package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Configuration for all analysis tools based on RuleBasedMessageManagerBase.
 */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {

	/** Access to the findings-mappings for this tool-configuration */
	private final RuleBasedMessageManagerBase messageManager;

	/**
	 * Creates a new instance.
	 */
	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
			String analysisGroupSuffix) {
		// The category name comes from the message manager, so it must be usable before this
		// constructor finishes.
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;
		// Registration runs in the constructor, so subclasses must have getSupportedLanguage work
		// before their own fields are initialized.
		registerFindings();
	}

	/** Registers all findings for this tool-configuration in melnevo */
	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			// The analysis group from the manager is passed through getGroup, while the findings
			// group is used unchanged.
			String group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule));
		}
	}

	/** Creates a {@link FindingDescriptor} for the passed {@link Rule} */
	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		// The descriptor name is derived statically from the rule, independent of this manager
		// instance.
		return new FindingDescriptor(RuleBasedMessageManagerBase.getFindingsDescriptorNameFor(rule), tool,
				getSupportedLanguage(rule), messageManager.getFindingEnablementFor(rule), rule.description);
	}

	/** Returns the language for which the analyzer used by this configuration supports analysis of the rule */
	protected abstract EnumSet<ELanguage> getSupportedLanguage(Rule rule);

}
