package com.melnevo.index.configuration.tools;

import com.google.common.base.CaseFormat;
import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configures the descriptions and severities of Pylint messages
 */
public class PylintConfiguration extends ToolConfigurationBase {

	/** The name of the Finding Category */
	public static final String CATEGORY_NAME = "Pylint";

	/** Path containing the file with the descriptions of findings. */
	private static final String PYLINT_MESSAGES_FILE = "pylint/messages.txt";

	/**
	 * The default enablement of each finding. If a finding is not explicitly listed, it is disabled.
	 */
	private static final Map<String, EFindingEnablement> DEFAULT_ENABLEMENT = new HashMap<>();
	static {
		// Errors
		DEFAULT_ENABLEMENT.put("E0203", EFindingEnablement.RED); // Access to member before its definition.
		DEFAULT_ENABLEMENT.put("E0213", EFindingEnablement.RED); // Method should have "self" as first argument
		DEFAULT_ENABLEMENT.put("E0601", EFindingEnablement.RED); // Using variable before assignment
		DEFAULT_ENABLEMENT.put("E0602", EFindingEnablement.RED); // Undefined variable

		// Warnings
		DEFAULT_ENABLEMENT.put("W0101", EFindingEnablement.YELLOW); // Unreachable code
		DEFAULT_ENABLEMENT.put("W0104", EFindingEnablement.YELLOW); // Statement seems to have no effect
		DEFAULT_ENABLEMENT.put("W0105", EFindingEnablement.YELLOW); // String statement has no effect
		DEFAULT_ENABLEMENT.put("W0107", EFindingEnablement.YELLOW); // Unnecessary pass statement.
		DEFAULT_ENABLEMENT.put("W0121", EFindingEnablement.YELLOW); // Use raise with ... instead of ...
		DEFAULT_ENABLEMENT.put("W0122", EFindingEnablement.RED); // Use of exec --> This is insecure!
		DEFAULT_ENABLEMENT.put("W0212", EFindingEnablement.YELLOW); // Accessing a protected method of a client class
		DEFAULT_ENABLEMENT.put("W0301", EFindingEnablement.YELLOW); // Unnecessary semicolon
		DEFAULT_ENABLEMENT.put("W0331", EFindingEnablement.YELLOW); // Use of the <> operator
		DEFAULT_ENABLEMENT.put("W0612", EFindingEnablement.YELLOW); // Unused variable 'xyz'.
		DEFAULT_ENABLEMENT.put("W0631", EFindingEnablement.RED); // Using possibly undefined loop variable
		DEFAULT_ENABLEMENT.put("W0702", EFindingEnablement.YELLOW); // No exception type(s) specified
		DEFAULT_ENABLEMENT.put("W0703", EFindingEnablement.RED); // Catching too general exception Exception
	}

	/**
	 * The pattern of messages that contains the rule and the rule id.
	 */
	private static final Pattern PYLINT_RULE_PATTERN = Pattern.compile(":([\\w-]*)\\s\\(([A-Z\\d]+)\\)");

	/**
	 * @see ToolConfigurationBase#ToolConfigurationBase(EAnalysisTool, String, String)
	 */
	public PylintConfiguration() throws ProjectConfigurationException {
		super(EAnalysisTool.PYLINT, CATEGORY_NAME, "Python");

		File rulesFile = BundleContext.getInstance().getResourceManager()
				.getResourceAsFile(PYLINT_MESSAGES_FILE);
		try {
			String content = FileSystemUtils.readFileUTF8(rulesFile);
			readContent(content);
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Reads the file and creates the rules.
	 */
	private void readContent(String content) {
		// Walks the lines with a shared index: the inner loop below advances i past the
		// description lines, so the outer loop resumes at the next rule header.
		String[] lines = StringUtils.splitLines(content);
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			if (line.startsWith(":")) {
				// Example: ":access-member-before-definition (E0203): *%s member %r before its definition line %s*"
				Matcher matcher = PYLINT_RULE_PATTERN.matcher(line);
				// Every line starting with a colon must carry a hyphenated rule name and an id in
				// parentheses, e.g. ":blind-except (W0703):" gives group 1 "blind-except" and
				// group 2 "W0703".
				CCSMAssert.isTrue(matcher.find(), "No rule found in this line: " + line);
				String ruleName = matcher.group(1);
				String ruleId = matcher.group(2);

				// The category comes from the id's first letter, so "W0703" lands in "Pylint
				// warnings".
				String category = CATEGORY_NAME + " " + getCategory(ruleId);

				StringBuilder description = new StringBuilder();
				// Collects every following line up to the next line starting with a colon; trimmed
				// lines are joined with no separator, so line breaks inside a description are
				// dropped.
				for (; i + 1 < lines.length && !lines[i + 1].startsWith(":"); i++) {
					description.append(lines[i + 1].trim());
				}
				// A header directly followed by another header, or by the end of the file, has no
				// description and fails here.
				CCSMAssert.isFalse(description.length() == 0, "Every finding type should have a description.");

				createFindingType(ruleName, ruleId, description.toString(), category);
			}
		}
	}

	/**
	 * Takes the included rule information to some new finding description.
	 */
	private void createFindingType(String ruleName, String ruleId, String description, String category) {
		// "blind-except" becomes "BlindExcept"; the next step puts spaces back between a lowercase
		// and an uppercase letter.
		String niceRuleName = CaseFormat.LOWER_HYPHEN.to(CaseFormat.UPPER_CAMEL, ruleName);
		niceRuleName = niceRuleName.replaceAll("([a-z])([A-Z])", "$1 $2"); // blind-except ==> Blind Except

		// The displayed name keeps the id, e.g. "Blind Except (W0703)", while the findings group
		// name below uses the raw hyphenated name.
		FindingDescriptor finding = new FindingDescriptor(niceRuleName + " (" + ruleId + ")", tool,
				EnumSet.of(ELanguage.PYTHON), getFindingEnablement(ruleId), description);
		AnalysisGroupDescriptor group = getGroup(category);
		registerFinding(finding, group, ruleName + " (" + ruleId + ")");
	}

	/**
	 * Gets the category of the rule with the given id, based on the first letter of the id.
	 */
	private static String getCategory(String ruleId) {
		// Only the first letter counts; any prefix not listed here, including an empty id, falls
		// back to "info".
		if (ruleId.startsWith("W")) {
			return "warnings";
		} else if (ruleId.startsWith("E")) {
			return "errors";
		} else if (ruleId.startsWith("C")) {
			return "conventions";
		} else if (ruleId.startsWith("F")) {
			return "analysis problems";
		} else if (ruleId.startsWith("R")) {
			return "refactoring";
		} else {
			return "info";
		}
	}

	/**
	 * Gets the {@link EFindingEnablement} for the rule with the given id.
	 */
	private static EFindingEnablement getFindingEnablement(String ruleId) {
		// Ids missing from DEFAULT_ENABLEMENT are OFF, so new messages in the messages file stay
		// disabled until listed there.
		if (DEFAULT_ENABLEMENT.containsKey(ruleId)) {
			return DEFAULT_ENABLEMENT.get(ruleId);
		} else {
			return EFindingEnablement.OFF;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected QualityIndicatorTemplate determineQualityIndicator(ConfigurationTemplate template, String groupName) {
		// Matched by substring on the group name, e.g. "Pylint errors"; all other Pylint
		// categories get no quality indicator.
		if (groupName.contains("errors") || groupName.contains("warnings")) {
			return super.determineQualityIndicator(template, groupName);
		}
		return null;
	}

}
