package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.RuleBasedMessageManagerBase;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;

/**
 * Base class for rule based linters including the creation of finding descriptions for each rule through the given
 * {@link RuleBasedMessageManagerBase}.
 */
public abstract class RuleBasedToolConfigurationBase extends ToolConfigurationBase {
	private final RuleBasedMessageManagerBase messageManager;

	protected RuleBasedToolConfigurationBase(RuleBasedMessageManagerBase messageManager, EAnalysisTool tool,
											 String analysisGroupSuffix) {
		// The message manager is read here, before the field is assigned, so the category name
		// must not depend on this subclass's state.
		super(tool, messageManager.getFindingCategoryName(), analysisGroupSuffix);
		this.messageManager = messageManager;

		// Runs inside the constructor, so getSupportedLanguages() is called before any subclass
		// field initializers have run; overrides must not rely on subclass instance fields.
		registerFindings();
	}

	private void registerFindings() {
		for (Rule rule : messageManager.getRules()) {
			FindingDescriptor finding = createFindingDescriptorFor(rule);
			// The analysis group and the findings group name both come from the message manager,
			// so changing its naming moves findings between groups.
			AnalysisGroupDescriptor group = getGroup(messageManager.getAnalysisGroupNameFor(rule));
			registerFinding(finding, group, messageManager.getFindingsGroupNameFor(rule));
		}
	}

	private FindingDescriptor createFindingDescriptorFor(Rule rule) {
		return new FindingDescriptor(messageManager.getFindingsDescriptorNameFor(rule), tool,
				getSupportedLanguages(), messageManager.getFindingEnablementFor(rule), rule.description);
	}

	/**
	 * Concrete linter configurations implementing this class must specify for which languages the
	 * findings are relevant.
	 */
	protected abstract Set<ELanguage> getSupportedLanguages();
}
