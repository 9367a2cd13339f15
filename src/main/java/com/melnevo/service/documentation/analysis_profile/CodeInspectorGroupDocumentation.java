/*
 * Lays an analysis group out as a level-3 heading followed by a four-column table whose header
 * matches the cells each CodeInspectorFindingDocumentation row appends between layoutStart and
 * layoutEnd.
 */
package com.melnevo.service.documentation.analysis_profile;

import com.melnevo.service.documentation.layout.Layouter;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.AnalysisGroup;

/**
 * {@link GroupDocumentation} which layouts the group documentation as table,
 * rather than as list.
 */
public class CodeInspectorGroupDocumentation extends GroupDocumentation {

	/** Constructor. */
	public CodeInspectorGroupDocumentation(AnalysisGroup group, List<FindingDocumentation> findingDocumentations) {
		super(group, findingDocumentations);
	}

	@Override
	protected void layoutPrefix(Layouter layouter) {
		layouter.appendHeading(name, 3);
		layouter.appendNewLine();
	}

	@Override
	protected void layoutStart(Layouter layouter) {
		layouter.appendTableStart();
		layouter.appendTableHeader("Melnevo Message", "Code Inspector Test", "Message Code", "Melnevo Finding");
		// The separator count of 4 has to equal the number of header cells above.
		layouter.appendTableHorizontalLine(4);
	}

	@Override
	protected void layoutEnd(Layouter layouter) {
		// The table is closed only after all child rows, and the new paragraph sets following
		// content apart.
		layouter.appendTableEnd();
		layouter.appendNewParagraph();
	}
}
