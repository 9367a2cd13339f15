package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Message manager for the Astree analysis. The finding groups are derived from
 * the JSON file {@link #ASTREE_RULES_JSON_FILE}
 */
public class AstreeMessageManager extends RuleBasedMessageManagerBase {

	/**
	 * Resource path handed to the bundle resource manager. The file holds a JSON array of rules,
	 * each keyed by its id.
	 */
	private static final String ASTREE_RULES_JSON_FILE = "astree/rules.json";

	private static final String CATEGORY_NAME = "Astree";

	private static AstreeMessageManager instance;

	/** Singleton constructor. */
	public AstreeMessageManager() throws ProjectConfigurationException {
		super(ASTREE_RULES_JSON_FILE, CATEGORY_NAME);
	}

	/** Returns the singleton instance of this class. */
	public static AstreeMessageManager getInstance() throws ProjectConfigurationException {
		// Lazy creation with no synchronization. Two threads arriving at the same time can each
		// build an instance and load the rules file twice.
		if (instance == null) {
			instance = new AstreeMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// A rule with message "Division by zero" and id "A1" gives the group "Division by zero
		// (A1)".
		return rule.message + " (" + rule.id + ")";
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		return rule.category;
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Any category containing "error", in any case, is RED. All other categories fall through
		// to YELLOW.
		if (rule.category.toLowerCase().contains("error")) {
			return EFindingEnablement.RED;
		}

		return EFindingEnablement.YELLOW;
	}

}
