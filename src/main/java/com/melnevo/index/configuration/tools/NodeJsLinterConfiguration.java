package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * A linter configuration, i.e. a configuration where each JavaScript rule is mapped onto a finding.
 */
public abstract class NodeJsLinterConfiguration extends ToolConfigurationBase {

	/** The separator between rule ID and description in the linter's rule files. */
	protected static final String RULE_SEPARATOR = ":#:";

	/** The name of the 'other' rule category */
	protected static final String OTHER_CATEGORY = "other";

	/** The name of the 'stylistic' rule category */
	protected static final String STYLISTIC_CATEGORY = "stylistic";

	/** The name of the 'error' rule category */
	protected static final String ERROR_CATEGORY = "error";

	/** Mapping from rule ID to category */
	private final Map<String, String> ruleIdToCategoryMapping = new HashMap<>();

	/** The name of this configuration's category */
	private String categoryName;

	/** Constructor */
	public NodeJsLinterConfiguration(EAnalysisTool tool, String categoryName, String analysisGroupSuffix,
			String rulesPath, String categoriesPath) throws ProjectConfigurationException {
		super(tool, categoryName, analysisGroupSuffix);
		this.categoryName = categoryName;
		File rulesFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(rulesPath);
		File categoriesFile = BundleContext.getInstance().getResourceManager().getResourceAsFile(categoriesPath);
		try {
			// Categories must be read before rules, because readRules looks each rule up in the
			// category mapping.
			readCategories(FileSystemUtils.readFileUTF8(categoriesFile));
			readRules(FileSystemUtils.readFileUTF8(rulesFile));
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/** Reads the linter rules file */
	private void readRules(String content) {
		String[] lines = StringUtils.splitLines(content);
		for (String line : lines) {
			CCSMAssert.isTrue(line.contains(RULE_SEPARATOR), "No rule found in this line: " + line);
			// split takes a regular expression; the separator has no special characters, so it
			// matches literally.
			String[] parts = line.split(RULE_SEPARATOR);
			String ruleId = parts[0];
			// Example: category "ESLint" and a rule mapped to "error" gives group "ESLint error";
			// an unmapped rule gives "ESLint other".
			String category = categoryName + " " + getCategory(ruleId);
			// A line with nothing after the separator makes this index fall outside the array and
			// throws.
			String description = parts[getRuleDescriptionIndex()];
			CCSMAssert.isFalse(description.length() == 0, "Every finding type should have a description.");
			createFindingType(ruleId, description, category);
		}
	}

	/**
	 * The ruleDescription is at index 1 in most cases, but has to be
	 * overridden for other linters.
	 */
	protected int getRuleDescriptionIndex() {
		return 1;
	}

	/**
	 * Creates a finding type from the given information and adds that
	 * finding type to the given category
	 */
	private void createFindingType(String ruleId, String description, String category) {
		FindingDescriptor finding = new FindingDescriptor(ruleId, tool, EnumSet.of(ELanguage.JAVASCRIPT),
				getFindingEnablement(ruleId), description);
		AnalysisGroupDescriptor group = getGroup(category);
		registerFinding(finding, group, ruleId);
	}

	/** Returns the finding enablement for the given rule. */
	protected EFindingEnablement getFindingEnablement(String ruleId) {
		// Only rules in the "error" category are red; unmapped rules and all other categories are
		// yellow.
		if (getRuleIdToCategoryMapping().getOrDefault(ruleId, "").equals(ERROR_CATEGORY)) {
			return EFindingEnablement.RED;
		}
		return EFindingEnablement.YELLOW;
	}

	/** Returns the category of the given rule. */
	private String getCategory(String ruleId) {
		String category = ruleIdToCategoryMapping.get(ruleId);
		return StringUtils.defaultIfNull(category, OTHER_CATEGORY);
	}

	/**
	 * Mapping from rule ID to category
	 */
	protected Map<String, String> getRuleIdToCategoryMapping() {
		return ruleIdToCategoryMapping;
	}

	/**
	 * Reads the categories file, where each line maps a category to a
	 * comma-separated list of rule IDs.
	 */
	protected void readCategories(String categoriesFileContent) {
		String[] lines = StringUtils.splitLines(categoriesFileContent);
		for (String line : lines) {
			// Each line must look like "category:rule1,rule2"; a line without a colon throws when
			// reading the rule list.
			String[] parts = line.split(":");
			String category = parts[0];
			String[] rules = parts[1].split(",");
			for (String rule : rules) {
				// A rule listed under several categories keeps the last category read.
				ruleIdToCategoryMapping.put(rule, category);
			}
		}
	}

	/**
	 * Checks whether the "linterExecutableName" can be executed.
	 */
	protected static void checkLinterAvailable(String linterExecutableName, String userSuppliedPath,
			Predicate<ProcessUtils.ExecutionResult> availabilityPredicate) throws ProjectConfigurationException {
		String linterPath = linterExecutableName;
		// The cmd suffix applies only to the default name; a user-supplied path replaces it
		// unchanged.
		linterPath = appendCmdSuffixIfWindows(linterPath);

		if (!StringUtils.isEmpty(userSuppliedPath)) {
			linterPath = userSuppliedPath;
			if (!new File(userSuppliedPath).exists()) {
				throw new ProjectConfigurationException(
						linterExecutableName + " not found under path: " + userSuppliedPath);
			}
		}
		try {
			// Runs "<path> -v"; the caller's predicate decides from the result whether the linter
			// counts as available.
			ProcessUtils.ExecutionResult result = ProcessUtils.execute(new String[] { linterPath, "-v" });
			if (!availabilityPredicate.test(result)) {
				throw new ProjectConfigurationException(
						"Could not execute " + linterExecutableName + " (using path " + linterPath + ")");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(
					"Could not execute " + linterExecutableName + " (using path " + linterPath + "): " + e.getMessage(),
					e);
		}

	}

	/**
	 * Appends cmd Suffix to the executable name if the current OS is a
	 * Windows OS
	 */
	public static String appendCmdSuffixIfWindows(String executable) {
		// The check ignores case, so "eslint.CMD" is not given a second suffix.
		if (SystemUtils.isWindows() && !executable.toLowerCase().endsWith(".cmd")) {
			return executable + ".cmd";
		}
		return executable;
	}
}
