package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.Rule;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A message manager for FxCop. This message manager combines finding groups by
 * their rules and improves the analysis group name.
 *
 * The message names and category group names are stored in
 * {@link #FXCOP_RULES_JSON_FILE}. The finding enablement configuration is
 * stored in {@link #DEFAULT_ENABLEMENT}
 */
public class FxCopMessageManager extends RulePrefixMessageManagerBase {

	/** Location of file containing rule names and categories in JSON format. */
	private static final String FXCOP_RULES_JSON_FILE = "fxcop/fxcop-rules.json";

	private static final String CATEGORY_NAME = "FxCop";
	private static final String RULE_CATEGORY_MICROSOFT_PREFIX = "Microsoft.";

	private static final String RULE_PREFIX = "CA";

	/**
	 * Only ids listed here are enabled. Every other FxCop rule is OFF by default.
	 */
	private static final Map<String, EFindingEnablement> DEFAULT_ENABLEMENT = new HashMap<>();

	private static FxCopMessageManager instance;

	static {
		// Ids must match rule ids from the JSON file exactly, including the "CA" prefix and the
		// letter case.
		DEFAULT_ENABLEMENT.put("CA1012", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1048", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1801", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1802", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1804", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1811", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1821", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA1823", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2111", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("CA2212", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2218", EFindingEnablement.RED);
		DEFAULT_ENABLEMENT.put("CA2223", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2230", EFindingEnablement.YELLOW);
		DEFAULT_ENABLEMENT.put("CA2242", EFindingEnablement.RED);
	}

	/** Singleton constructor. */
	private FxCopMessageManager() throws ProjectConfigurationException {
		super(FXCOP_RULES_JSON_FILE, CATEGORY_NAME, RULE_PREFIX);
	}

	/** Returns the singleton instance of this class. */
	public static FxCopMessageManager getInstance() throws ProjectConfigurationException {
		// Lazy creation with no synchronization. The static enablement map is filled before this
		// runs, because the class initializer completes first.
		if (instance == null) {
			instance = new FxCopMessageManager();
		}
		return instance;
	}

	@Override
	public String getFindingsGroupNameFor(Rule rule) {
		// Uses the rule's type, not its message. Type "Naming" with id "CA1000" gives "Naming
		// (CA1000)".
		return rule.type + " (" + rule.id + ")";
	}

	@Override
	public String getAnalysisGroupNameFor(Rule rule) {
		// "Microsoft.Design" becomes "Design". A category without that prefix is kept and only
		// trimmed.
		return StringUtils.stripPrefix(rule.category, RULE_CATEGORY_MICROSOFT_PREFIX).trim();
	}

	@Override
	public EFindingEnablement getFindingEnablementFor(Rule rule) {
		// Listed ids take their configured enablement. Everything else is OFF.
		if (DEFAULT_ENABLEMENT.containsKey(rule.id)) {
			return DEFAULT_ENABLEMENT.get(rule.id);
		}
		return EFindingEnablement.OFF;
	}

}
