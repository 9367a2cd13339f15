package com.melnevo.index.configuration.tools.message;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Base class for rule based message managers whose rule IDs all start with a
 * common prefix.
 */
public abstract class RulePrefixMessageManagerBase extends RuleBasedMessageManagerBase {

	/** All IDs start with this symbol. */
	private final String rulePrefix;

	protected RulePrefixMessageManagerBase(String rulesJsonFilePath, String findingCategory, String rulePrefix)
			throws ProjectConfigurationException {
		// The prefix is assigned only after the rules have loaded. Code run during loading must
		// not read it.
		super(rulesJsonFilePath, findingCategory);
		this.rulePrefix = rulePrefix;
	}

	public String getRulePrefix() {
		return rulePrefix;
	}

}
