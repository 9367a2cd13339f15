/*
 * Exposes Cppcheck rules, loaded once from a bundled JSON resource by the base class, as a lazily
 * created singleton. It maps each rule's fields straight to finding metadata: its id is the
 * findings group, its category the analysis group, and its severity the enablement.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.lib.commons.enums.EnumUtils;

/** Manages all the findings for Cppcheck. */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	/** The singleton instance of {@link CppcheckMessageManager}. */
	private static CppcheckMessageManager instance;

	/**
	 * The base class resolves this path relative to its own class location.
	 */
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";
	
	private static final String CATEGORY_NAME = "Cppcheck";

	private CppcheckMessageManager() throws ProjectConfigurationException {
		this(CPPCHECK_RULES_JSON_FILE);
	}

	private CppcheckMessageManager(String cppcheckRulesJsonFile)
			throws ProjectConfigurationException {
		super(CATEGORY_NAME, cppcheckRulesJsonFile);
	}

	/**
	 * Retrieves the singleton instance of the {@link CppcheckMessageManager}.
	 */
	public synchronized static CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		// Under the lock, construction happens once; if loading fails, the exception propagates,
		// instance stays null, and the next call retries.
		if (instance == null) {
			instance = new CppcheckMessageManager();
		}

		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		return rule.id;
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Severity text is matched to the enum ignoring case, so "auto" resolves to AUTO.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}

	@Override
	public String getDescription(String ruleId) {
		// This overrides the base lookup of the rule's description, so every call fails.
		throw new UnsupportedOperationException(
				"Cppcheck descriptions should be loaded via CheckDescriptionLoader");

	}
}
