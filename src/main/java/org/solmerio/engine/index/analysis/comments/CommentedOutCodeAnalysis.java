/*
 * Reports commented-out code: the base class walks each element's tokens, classifies every comment
 * and calls analyzeComment once per comment, which adds a finding only for that category.
 */
package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/** Creates a finding for each comment classified as commented-out code. */
public class CommentedOutCodeAnalysis extends CommentClassificationAnalysisBase {

	/** The group of the findings. */
	public static final String FINDINGS_GROUP = "Commented Out Code";

	/** Constructor. */
	public CommentedOutCodeAnalysis(ILogger logger) {
		super(logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeComment(IToken comment, ECommentCategory category, String content,
			ShallowEntity documentedEntity, TokenElementInfo element) {
		// Task, header and documentation comments never reach this category, because
		// classification checks for them before looking for code lines.
		if (category == ECommentCategory.COMMENTED_OUT_CODE) {
			addFinding(element, comment, FINDINGS_GROUP, "Commented-out code");
		}
	}
}
