/*
 * Reads the content elements that were added or changed, keeps those in languages that comment
 * classification supports, and runs commented-out-code analysis on them. The resulting findings go
 * into the shared findings map, which is then synchronized into the "general-findings" partition.
 * Collection must finish before synchronization.
 */
package com.melnevo.index.findings;

import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.comments.CommentClassificationAnalysisBase;
import org.solmerio.engine.index.analysis.comments.CommentedOutCodeAnalysis;
import org.solmerio.engine.index.findings.FindingsSynchronizerBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Checks for general findings in changed files.
 *
 */
@ASolmeRioProcessor(description = "Checks for commented out code, empty blocks and missing code.")
public class GeneralFindingsSynchronizer extends FindingsSynchronizerBase {

	/** Partition used by this index. */
	private static final String FINDING_INDEX_PARTITION = "general-findings";

	/** List of changed findings. */
	private final ListMap<String, IndexFinding> findings = new ListMap<String, IndexFinding>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only keys added or changed in the content delta are loaded, so unchanged elements are
		// not reanalyzed.
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta
				.getAddedOrChangedKeysAsStrings());
		findCommentedOutCode(elements);
		synchronizeFindings(findings, FINDING_INDEX_PARTITION);
		return null;
	}

	/** Finds commented out code. */
	private void findCommentedOutCode(List<TokenElementInfo> elements) {
		CommentedOutCodeAnalysis commentedOutCodeAnalysis = new CommentedOutCodeAnalysis(
				getLogger());

		// Elements whose language comment classification does not support are dropped before
		// analysis.
		elements = CollectionUtils.filter(elements,
				element -> CommentClassificationAnalysisBase
						.isSupportedLanguage(element.getLanguage()));

		commentedOutCodeAnalysis.performAnalysis(elements);

		// These findings go into the field map that process passes to synchronizeFindings.
		findings.addAll(commentedOutCodeAnalysis.getFindings());
	}
}
