package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * A message manager based on a rule file (JSON).
 */
public abstract class RuleBasedMessageManagerBase implements IMessageManager {

	/** Mapping from rule name to (readable) rule message information. */
	private final Map<String, Rule> ruleIdToRule;

	/**
	 * The category of all findings that can be mapped to analysis and finding
	 * groups.
	 */
	private final String findingCategory;

	/**
	 * Initializes the map of analysis groups and finding groups for the rules
	 * given by the JSON rules file.
	 */
	protected RuleBasedMessageManagerBase(String rulesJsonFilePath, String findingCategory)
			throws ProjectConfigurationException {
		this.findingCategory = findingCategory;
		// The map must exist before loadRules runs, because loading writes into it.
		ruleIdToRule = new HashMap<>();
		loadRules(rulesJsonFilePath);
	}

	/** Loads the rules from a JSON file. */
	private void loadRules(String rulesJsonFilePath) throws ProjectConfigurationException {
		File rulesFile;
		try {
			rulesFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(rulesJsonFilePath);
			// The whole file is read as UTF-8 and must hold a JSON array of rules. The null check
			// turns an empty result into an exception rather than a null array.
			Rule[] rules = JsonUtils.deserializeFromJsonWithNullCheck(FileSystemUtils.readFileUTF8(rulesFile),
					Rule[].class);
			for (Rule rule : rules) {
				// If an id appears twice, the later entry overwrites the earlier one.
				ruleIdToRule.put(rule.id, rule);
			}
		} catch (IOException | SolmeRioException e) {
			// Both IO and parse failures surface as a configuration error, so construction fails.
			throw new ProjectConfigurationException(e);
		}
	}

	/** Returns the list of rules from the JSON file. */
	public Collection<Rule> getRules() {
		// This is a live view of the map, not a copy.
		return ruleIdToRule.values();
	}

	/** Returns the rule information for the given id */
	private Rule getRule(String ruleId) {
		// Returns null for an unknown id.
		return ruleIdToRule.get(ruleId);
	}

	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToRule.containsKey(ruleId);
	}

	@Override
	public String getFindingCategoryName() {
		return findingCategory;
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		// The id must be known: an unknown id passes null to the subclass, which fails when it
		// reads the rule's fields.
		return getFindingsGroupNameFor(getRule(ruleId));
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		// An unknown id causes a NullPointerException here. Call hasRule first.
		return getRule(ruleId).type;
	}

	public abstract String getFindingsGroupNameFor(Rule rule);

	public abstract String getAnalysisGroupNameFor(Rule rule);

	public abstract EFindingEnablement getFindingEnablementFor(Rule rule);

	public String getFindingsDescriptorNameFor(Rule rule) {
		// Same pattern as the Astree findings group: message followed by the id in parentheses.
		return rule.message + " (" + rule.id + ")";
	}
}
