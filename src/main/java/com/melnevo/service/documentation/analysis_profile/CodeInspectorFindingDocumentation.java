/*
 * Renders a Code Inspector finding as one row of the four-column table that
 * CodeInspectorGroupDocumentation opens, splitting the rule id into test name and message code
 * cells, and orders such findings by enablement, rule id and name.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link FindingDocumentation} of a Code Inspector finding, layouted as a table row. */
public class CodeInspectorFindingDocumentation extends FindingDocumentation {

	/**
	 * Splits a rule id such as TEST_X[0001](W) into the text before the first bracket, TEST_X, and
	 * the bracketed text, 0001; the rest is ignored.
	 */
	private static final Pattern CODE_INSPECTOR_RULE_ID_PATTERN = Pattern.compile("([^\\[]*)\\[([^\\]]*)\\].*");

	/** Constructor. */
	public CodeInspectorFindingDocumentation(String name, String description, EFindingEnablement enablement,
			EAnalysisTool tool, String ruleId, List<OptionDocumentation> optionDocumentations) {
		super(name, description, enablement, tool, getRuleId(ruleId, name), optionDocumentations);
	}

	/**
	 * With no rule id the name stands in, so layoutStart still has text to match.
	 */
	private static String getRuleId(String ruleId, String name) {
		if (ruleId == null && name != null) {
			return name;
		}
		return ruleId;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		Matcher matcher = CODE_INSPECTOR_RULE_ID_PATTERN.matcher(ruleId);
		// A single space keeps the cells non-empty when the rule id does not match, as with the
		// name fallback.
		String testName = " ";
		String messageCode = " ";
		if (matcher.matches()) {
			testName = matcher.group(1);
			messageCode = matcher.group(2);
		}
		// An empty name shows as "Message of" plus the test name. The enablement cell is trimmed
		// of its leading space.
		String messageText = "Message of " + testName;
		if (!StringUtils.isEmpty(name)) {
			messageText = layouter.escape(name);
		}
		layouter.appendTableRow(messageText, testName, messageCode, getEnablementText(false, layouter).trim());
	}

	@Override
	protected <T extends DocumentationNodeBase<?>> int compareTo(T o) {
		if (!(o instanceof CodeInspectorFindingDocumentation)) {
			return super.compareTo(o);
		}
		CodeInspectorFindingDocumentation other = (CodeInspectorFindingDocumentation) o;
		// Later-declared enablement constants sort first; ties go by rule id, then name.
		return Comparator.comparing((CodeInspectorFindingDocumentation codeInspectorFindingDoc) -> codeInspectorFindingDoc.enablement)
				.reversed().thenComparing(codeInspectorFindingDoc -> codeInspectorFindingDoc.ruleId)
				.thenComparing(codeInspectorFindingDoc -> codeInspectorFindingDoc.name).compare(this, other);
	}
}
