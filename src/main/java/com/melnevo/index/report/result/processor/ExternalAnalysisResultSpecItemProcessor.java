package com.melnevo.index.report.result.processor;

import com.melnevo.index.external.status.EExternalAnalysisResultType;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.wia.SpecItem;

import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IIssueHistoryIndex;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisResultSpecItems;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The processor for specification items ({@link ExternalAnalysisResultSpecItems}).
 * It will store new spec items as found in the external analysis result into the {@link SpecItemIndex} and calculate
 * the spec items history from the old and new spec items in the {@link SpecItemHistoryIndex}.
 */
public class ExternalAnalysisResultSpecItemProcessor
		extends
			ExternalAnalysisResultIssueLikeProcessorBase<SpecItem, ExternalAnalysisResultSpecItems> {

	/**
	 * This index stores the current spec items, and the history index below records changes
	 * between old and new items.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "spec-items")
	private SpecItemIndex specItemIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SpecItemHistoryIndex specItemHistoryIndex;

	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		// Only one exact code path matches, so spec items from any other path are ignored by this
		// processor.
		return uniformPath.isCodePath() && uniformPath.toString().equals("-csv-spec-items-");
	}

	@Override
	public EExternalAnalysisResultType getResultType() {
		return EExternalAnalysisResultType.SPECIFICATION_ITEMS;
	}

	@Override
	public Class<ExternalAnalysisResultSpecItems> getResultClass() {
		return ExternalAnalysisResultSpecItems.class;
	}

	/**
	 * The inherited issue-like processing stores and diffs spec items through these two index
	 * accessors.
	 */
	@Override
	protected IssueIndexBase<SpecItem> getIssueIndex() {
		return specItemIndex;
	}

	@Override
	protected IIssueHistoryIndex<SpecItem> getIssueHistoryIndex() {
		return specItemHistoryIndex;
	}

}
