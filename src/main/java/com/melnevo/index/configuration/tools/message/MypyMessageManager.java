package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.tools.MypyConfiguration;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles the findings and analysis groups of Mypy.
 */
public class MypyMessageManager implements IMessageManager {

	/**
	 * Finding category name, also reused as the analysis group name below.
	 */
	public static final String MYPY_FINDINGS_CATEGORY_NAME = "Mypy";

	/** The static name of the Mypy analysis group. */
	public static final String MYPY_ANALYSIS_GROUP_NAME = MYPY_FINDINGS_CATEGORY_NAME;

	/** The Mypy rules configuration file. */
	private static final String RULES_FILE = "mypy/rules.txt";

	/**
	 * Each rules line holds exactly three fields joined by this separator: error code, readable
	 * name, enablement.
	 */
	private static final String FIELD_SEPARATOR = ":#:";

	/**
	 * Lines with fewer or more fields are skipped silently rather than rejected.
	 */
	private static final int FIELD_COUNT_PER_LINE = 3;

	private static MypyMessageManager instance;

	/**
	 * Keyed by error code; a later line with a duplicate code overwrites the earlier one.
	 */
	private final HashMap<String, MypyRule> mypyRulesByErrorCode = new HashMap<>();

	/** Constructor. */
	public MypyMessageManager() {
		List<String> rules = Resource.of(MypyConfiguration.class, RULES_FILE).getLines();
		// Rules load eagerly in the constructor, so a missing resource fails at construction time.
		parseRules(rules).forEach(rule -> mypyRulesByErrorCode.put(rule.errorCode, rule));
	}

	/** {@inheritDoc} */
	@Override
	public String getFindingCategoryName() {
		return MYPY_FINDINGS_CATEGORY_NAME;
	}

	@Override
	public String getFindingsGroupNameFor(String errorCode) {
		// Unknown codes yield null instead of a group, so callers must handle null.
		if (hasRule(errorCode)) {
			return errorCode;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getReadableNameFor(String errorCode) {
		if (hasRule(errorCode)) {
			return mypyRulesByErrorCode.get(errorCode).errorName;
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasRule(String errorCode) {
		return mypyRulesByErrorCode.containsKey(errorCode);
	}

	/** @return the rules loaded from the RULES_FILE */
	public Collection<MypyRule> getMypyRules() {
		return mypyRulesByErrorCode.values();
	}

	/** @return a list of mypy rules from the given list of String */
	private static List<MypyRule> parseRules(List<String> ruleFileLines) {
		List<MypyRule> parsedRules = new ArrayList<>();

		for (String line : ruleFileLines) {
			String[] parts = StringUtils.splitByWholeSeparator(line, FIELD_SEPARATOR);
			// Blank lines, comments or malformed lines fall through here, which is why no header
			// handling is needed.
			if (parts.length != FIELD_COUNT_PER_LINE) {
				continue;
			}

			String errorCode = parts[0];
			String errorName = parts[1];
			String enablement = parts[2];

			EFindingEnablement defaultEnablement;
			try {
				// Enum.valueOf is case sensitive, so the text must match a constant name exactly.
				defaultEnablement = Enum.valueOf(EFindingEnablement.class, enablement);
			} catch (IllegalArgumentException ex) {
				// An unknown or misspelled enablement does not drop the rule; it falls back to
				// AUTO.
				defaultEnablement = EFindingEnablement.AUTO;
			}

			parsedRules.add(new MypyRule(errorCode, errorName, defaultEnablement));
		}

		return parsedRules;
	}

	/** Retrieves the singleton instance of the {@link MypyMessageManager}. */
	public synchronized static MypyMessageManager getInstance() {
		// Synchronized lazy singleton; the public constructor still allows separate, independently
		// loaded instances.
		if (instance == null) {
			instance = new MypyMessageManager();
		}
		return instance;
	}

	/** Holds information about a Mypy Rule. */
	public static class MypyRule {

		/** The unique error code of the rule. */
		public final String errorCode;

		/** The human readable name of the rule. */
		public final String errorName;

		/** The default finding enablement of the rule. */
		public final EFindingEnablement defaultEnablement;

		/** Constructor. */
		private MypyRule(String errorCode, String errorName, EFindingEnablement defaultEnablement) {
			// Null checks guard against partial rules; parseRules only ever passes split parts and
			// a non-null enablement.
			CCSMAssert.isNotNull(errorCode);
			CCSMAssert.isNotNull(errorName);
			CCSMAssert.isNotNull(defaultEnablement);

			this.errorCode = errorCode;
			this.errorName = errorName;
			this.defaultEnablement = defaultEnablement;
		}
	}
}
