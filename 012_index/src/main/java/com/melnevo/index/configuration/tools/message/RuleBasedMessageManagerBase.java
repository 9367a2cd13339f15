package com.melnevo.index.configuration.tools.message;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;

/**
 * Base class for message manager implementations that use a rules.json config
 * file to define their rules.
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	/** Maps rule IDs to their respective rule. */
	private final Map<String, Rule> ruleIdToRule;

	/** The category of all findings of this analysis. */
	private final String findingCategory;

	/** Constructor. */
	protected RuleBasedMessageManagerBase(String findingCategory, String... rulesJsonFilePaths) throws ProjectConfigurationException {
		// Every given rules file is merged into one map; if two files define the same id, the file
		// listed later wins.
		this.findingCategory = findingCategory;
		ruleIdToRule = new HashMap<>();
		for (String rulesJsonFilePath : rulesJsonFilePaths) {
			loadRules(rulesJsonFilePath);
		}
	}

	/** Loads the rules from the given rulesJsonFilePath into {@link #ruleIdToRule} */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		try {
			// The resource is resolved relative to this base class, so rules paths are shared by
			// all subclasses.
			String rulesFileContent = Resource.of(RuleBasedMessageManagerBase.class, rulesJsonFilePath).getContent();
			// A JSON null or unparsable content raises SolmeRioException, which is wrapped below as
			// a configuration error.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(rulesFileContent, Rule[].class);
			for (Rule rule : rules) {
				// Duplicate ids within one file also keep the last occurrence.
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (SolmeRioException | ResourceException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** @return all rules of this config file*/
	public Collection<Rule> getRules() {
		return ruleIdToRule.values();
	}

	/** @return the {@link Rule} with the given ruleId or null */
	private Rule getRule(String ruleId) {
		return ruleIdToRule.get(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// An unknown id passes null to the subclass, which must then handle a null rule.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String ruleId) {
		// Throws NullPointerException for an unknown id; check hasRule first.
		return getRule(ruleId).type;
	}

	/** Returns the description of the rule with the given ID. */
	public String getDescription(String ruleId) {
		// Same precondition as getReadableNameFor: the id must be known.
		return getRule(ruleId).description;
	}

	/** Returns the findings group name for a given {@link Rule}. */
	public abstract String getFindingsGroupNameFor(Rule rule);

	/**
	 * Returns the name of the analysis group for this rule.
	 *
	 * This can be used if multiple analyses are contributing findings to the
	 * same group.
	 *
	 * Returns null if no specific handling is required.
	 */
	public abstract String getAnalysisGroupNameFor(Rule rule);

	/** Returns the finding enablement in cqengine. */
	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	/** Returns the finding's descriptor name in cqengine. */
	public static String getFindingsDescriptorNameFor(Rule rule) {
		// Example: message "Null pointer" with id "nullPointer" gives "Null pointer
		// (nullPointer)".
		return rule.message + " (" + rule.id + ")";
	}

	/**
	 * Returns the finding's descriptor name in cqengine that properly escapes
	 * reserved markdown characters.
	 */
	public static String getFindingsDescriptorNameForAsMarkdown(Rule rule) {
		// The parentheses are escaped with backslashes, so the same example gives "Null pointer
		// \(nullPointer\)".
		return rule.message + " \\(" + rule.id + "\\)";
	}
}
