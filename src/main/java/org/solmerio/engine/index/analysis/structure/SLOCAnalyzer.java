package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.EnumSet;
import java.util.HashSet;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/** A counter for source lines of code. This is implemented by counting lines with tokens. */
public class SLOCAnalyzer extends NumericMetricAnalyzerBase {

	/** Non-comment (i.e. code) token classes. */
	public static final EnumSet<ETokenClass> NON_COMMENT_TOKEN_CLASSES = EnumSet
			.complementOf(EnumSet
					.of(ETokenClass.COMMENT, ETokenClass.SYNTHETIC, ETokenClass.WHITESPACE));

	/**
	 * Ctor
	 *
	 * @param logger
	 *            the logger to use
	 */
	public SLOCAnalyzer(ILogger logger) {
		super(logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "SLOC";
	}

	/** {@inheritDoc} */
	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		// Uses the same skip rules as LOCAnalyzer, so both metrics cover the same elements.
		if (LOCAnalyzer.isSkipped(element)) {
			return;
		}

		// A line counts only if it holds at least one token outside the comment, synthetic and
		// whitespace classes. Lines with only comments or blanks are not counted.
		reportMetricValue(TokenUtils.getTokenLineCount(NON_COMMENT_TOKEN_CLASSES,
				element.getTokens(), new HashSet<>()));
	}

}
