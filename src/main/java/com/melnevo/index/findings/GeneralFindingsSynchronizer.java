/*
 * Looks for commented-out code, empty blocks and missing code in the added or changed token
 * elements, and synchronizes the collected findings under the "general-findings" partition.
 * process fetches the elements and passes the full list to three helpers in turn. Where needed,
 * each helper narrows the list to the languages its analyzer handles, runs a fresh analyzer and
 * appends the findings to the shared map. The two public flags go to EmptyBlocksAnalyzer and
 * decide whether empty methods and empty types are reported.
 */
package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.EmptyBlocksAnalyzer;
import org.solmerio.engine.index.analysis.MissingCodeAnalyzer;
import org.solmerio.engine.index.analysis.comments.CommentClassificationAnalysisBase;
import org.solmerio.engine.index.analysis.comments.CommentedOutCodeAnalysis;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/** Checks for general findings, i.e. commented out code, empty blocks and missing code. */
@ASolmeRioProcessor(description = "Checks for commented out code, empty blocks and missing code.")
public class GeneralFindingsSynchronizer extends FindingsSynchronizerBase {

	/**
	 * Languages checked for empty blocks; only findEmptyBlocks drops elements in other languages.
	 */
	private static final EnumSet<ELanguage> EMPTY_BLOCK_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CPP,
			ELanguage.CS, ELanguage.JAVASCRIPT);

	/** Config param */
	@ASolmeRioFieldParameter(parameter = "empty-methods", attribute = "allow", optional = true, description =
			"If this is set to true, empty methods (which are technically empty blocks as well) are allowed. "
					+ "Default is false.")
	public boolean allowEmptyMethods = false;

	/** Config param */
	@ASolmeRioFieldParameter(parameter = "empty-types", attribute = "allow", optional = true, description =
			"If this is set to true, empty types (which are technically empty blocks as well) are allowed. "
					+ "Default is false.")
	public boolean allowEmptyTypes = false;

	private static final String FINDING_INDEX_PARTITION = "general-findings";

	/** Single findings during traversal. */
	private final ListMap<String, IndexFinding> findings = new ListMap<>();

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// No language filter is applied here, so MissingCodeAnalyzer sees every added or changed
		// element, while the other two helpers narrow the list locally.
		List<TokenElementInfo> elements = contentIndex.getValues(contentDelta.getAddedOrChangedKeysAsStrings());

		findCommentedOutCode(elements);
		findEmptyBlocks(elements);
		findMissingCode(elements);

		// Called once after all three helpers, so the findings of every analysis are synchronized
		// together.
		synchronizeFindings(findings, FINDING_INDEX_PARTITION);

		return null;
	}

	private void findMissingCode(List<TokenElementInfo> elements) throws SolmeRioException {
		MissingCodeAnalyzer missingCodeAnalyzer = new MissingCodeAnalyzer();
		missingCodeAnalyzer.performAnalysis(elements);
		findings.addAll(missingCodeAnalyzer.getFindings());
	}

	private void findEmptyBlocks(List<TokenElementInfo> elements) throws SolmeRioException {
		elements = CollectionUtils.filter(elements, element -> EMPTY_BLOCK_LANGUAGES.contains(element.getLanguage()));

		// The two allow flags, both false by default, decide whether empty methods and empty types
		// count as empty blocks.
		EmptyBlocksAnalyzer emptyBlocksAnalyzer = new EmptyBlocksAnalyzer(allowEmptyMethods, allowEmptyTypes);
		emptyBlocksAnalyzer.performAnalysis(elements);
		findings.addAll(emptyBlocksAnalyzer.getFindings());
	}

	private void findCommentedOutCode(List<TokenElementInfo> elements) {
		CommentedOutCodeAnalysis commentedOutCodeAnalysis = new CommentedOutCodeAnalysis(getLogger());
		// Only elements in languages that comment classification supports reach the commented-out
		// code analysis.
		elements = CollectionUtils.filter(elements, element -> CommentClassificationAnalysisBase.isSupportedLanguage(element.getLanguage()));

		commentedOutCodeAnalysis.performAnalysis(elements);

		findings.addAll(commentedOutCodeAnalysis.getFindings());
	}
}
