/*
 * Represents one analysis group as a documentation node whose children are its finding
 * documentations. Its layout writes a level-3 heading with the escaped group name, then a new
 * paragraph, but only when it holds at least one finding.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.DocumentationNodeBase;
import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;

/**
 * A documentation for an {@link AnalysisGroup}.
 */
public class GroupDocumentation extends DocumentationNodeBase<FindingDocumentation> {

	private final List<FindingDocumentation> findings;

	/**
	 * Creates a documentation node for the group.
	 */
	public GroupDocumentation(AnalysisGroup group, List<FindingDocumentation> findingDocumentations) {
		// A group has no description here, so null is passed.
		super(group.getName(), null);

		this.findings = findingDocumentations;
	}

	@Override
	protected List<FindingDocumentation> getChildren() {
		return findings;
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		// An empty findings list writes no heading at all.
		if (getChildren().size() >= 1) {
			layouter.appendHeading(layouter.escape(name), 3);
			layouter.appendNewParagraph();
		}
	}
}
