/*
 * Turns Cppcheck rules, read from a JSON resource by the base class, into finding metadata: a
 * rule's id names its finding group, its category names its analysis group, and its severity text
 * picks its enablement. A single shared instance is created on the first getInstance call.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Message manager for the Cppcheck analysis. The finding groups are derived from
 * the JSON file {@link #CPPCHECK_RULES_JSON_FILE}
 */
public class CppcheckMessageManager extends RuleBasedMessageManagerBase {

	private static CppcheckMessageManager instance;
	private static final String CPPCHECK_RULES_JSON_FILE = "cppcheck/cppcheck-rules.json";
	private static final String CATEGORY_NAME = "Cppcheck";

	protected CppcheckMessageManager() throws ProjectConfigurationException {
		super(CPPCHECK_RULES_JSON_FILE, CATEGORY_NAME);
	}

	/** Returns the singleton instance of this class. */
	public static CppcheckMessageManager getInstance() throws ProjectConfigurationException {
		// Creating the instance loads the rules file; if that throws, instance stays null and the
		// next call retries.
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
		// Severity is matched to an enablement name regardless of case, so "yellow" gives YELLOW.
		return EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, rule.severity);
	}
}
