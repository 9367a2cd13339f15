package com.melnevo.service.documentation.analysis_profile;

import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;

/**
 * Default builder, to create the {@link GroupDocumentation}. It creates a
 * {@link FindingDocumentation} and {@link OptionDocumentation} for each enabled
 * finding. Each {@link OptionDocumentation} represents a configurable option of
 * the finding.
 */
public class DefaultGroupDocumentationBuilder extends GroupDocumentationBuilderBase {

	public DefaultGroupDocumentationBuilder(AnalysisProfileDocumentationBuilderConfiguration configuration) {
		super(configuration);
	}

	@Override
	protected GroupDocumentation createGroupDocumentation(AnalysisGroup group,
			List<FindingDocumentation> findingDocumentations) {
		return new GroupDocumentation(group, findingDocumentations);
	}

	@Override
	protected FindingDocumentation createFindingDoc(String name, String description, EAnalysisTool tool,
			EFindingEnablement enablement, List<OptionDocumentation> optionDocumentations) {
		// A note about the source tool is added only for findings from external tools; a null
		// description becomes the text "null" followed by the note.
		if (tool != null && tool != EAnalysisTool.MELNEVO) {
			description += " Finding from " + tool.getName() + " analysis.";
		}
		return new FindingDocumentation(name, description, enablement, tool, null, optionDocumentations);
	}
}
