/*
 * Group builder for Code Inspector groups that produces the table-style group node and splits each
 * raw finding name into a readable message and a rule id before creating
 * CodeInspectorFindingDocumentation.
 */
package com.melnevo.service.documentation.analysis_profile;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Builder to create the
 * {@link com.melnevo.service.documentation.analysis_profile.GroupDocumentation}.
 * This builder creates the {@link CodeInspectorFindingDocumentation}, instead
 * of the {@link FindingDocumentation}.
 */
public class CodeInspectorGroupDocumentationBuilder extends GroupDocumentationBuilderBase {

	/**
	 * Matches names ending in a space and a parenthesised rule id: "Variable &1 unused
	 * (TEST_X[0001](W))" gives name "Variable &1 unused" and rule id "TEST_X[0001](W)".
	 */
	private static final Pattern CODE_INSPECTOR_FINDING_NAME_PATTERN = Pattern
			.compile("(?<name>.*)\\s+\\((?<ruleId>(?<testId>.*?)\\[\\S+?\\]\\(.\\))\\)$");

	public CodeInspectorGroupDocumentationBuilder(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected GroupDocumentation createGroupDocumentation(AnalysisGroup group,
			List<FindingDocumentation> findingDocumentations) {
		return new CodeInspectorGroupDocumentation(group, findingDocumentations);
	}

	@Override
	protected FindingDocumentation createFindingDoc(String name, String description, EAnalysisTool tool,
			EFindingEnablement enablement, List<OptionDocumentation> optionDocumentations) {

		String ruleId = null;
		Matcher matcher = CODE_INSPECTOR_FINDING_NAME_PATTERN.matcher(name);
		if (matcher.matches()) {
			name = matcher.group("name");
			// Placeholders such as &1 become "...", and a name made only of them becomes empty,
			// which the finding row shows as "Message of" its test.
			name = name.replaceAll("&\\d", "...");
			if (name.matches("(\\.\\.\\.\\s*)*")) {
				name = "";
			}
			ruleId = matcher.group("ruleId");
		}
		// A name that does not match stays unchanged with a null rule id, which the finding node
		// replaces with the name.
		return new CodeInspectorFindingDocumentation(name, description, enablement, tool, ruleId, optionDocumentations);
	}
}
