package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds source files without code: files that are empty or contain only comments. Files whose content is
 * filtered out completely are not reported.
 */
public class MissingCodeAnalyzer extends FindingAnalyzerBase {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "General Checks";

	/** The group of the findings. */
	private static final String FINDING_GROUP = "Missing Code";

	/** Constructor. */
	public MissingCodeAnalyzer() {
		super(FINDING_CATEGORY, FINDING_GROUP);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(TokenElementInfo element) {
		if (element.isFilteredCompletely()) {
			return;
		}
		for (IToken token : element.getTokens()) {
			ETokenClass tokenClass = token.getType().getTokenClass();
			if (tokenClass != ETokenClass.COMMENT && tokenClass != ETokenClass.WHITESPACE
					&& tokenClass != ETokenClass.SYNTHETIC) {
				return;
			}
		}
		addFinding(element, new ElementLocation(element.getUniformPath(), element.getUniformPath()),
				"File contains no code");
	}
}
