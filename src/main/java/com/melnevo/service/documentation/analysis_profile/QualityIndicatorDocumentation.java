/*
 * Represents a quality indicator as a documentation node whose children are its analysis group
 * documentations. Its layout writes a level-2 heading of "Quality Indicator: " plus the escaped
 * name, followed by a new paragraph.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.QualityIndicator;

/**
 * A documentation for a Quality Indicator.
 */
public class QualityIndicatorDocumentation extends DocumentationNodeBase<GroupDocumentation> {

	private List<GroupDocumentation> analysisGroups = new ArrayList<>();

	public QualityIndicatorDocumentation(QualityIndicator qualityIndicator,
			List<GroupDocumentation> analysisGroupDocumentations) {
		// A quality indicator gets no description, so null is passed.
		super(qualityIndicator.getName(), null);

		// This replaces the empty initial list with the given list itself, which getChildren then
		// returns.
		this.analysisGroups = analysisGroupDocumentations;
	}

	@Override
	protected List<GroupDocumentation> getChildren() {
		return analysisGroups;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendHeading("Quality Indicator: " + layouter.escape(name), 2);
		layouter.appendNewParagraph();
	}

}
