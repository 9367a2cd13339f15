package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Measures the length of each method (found by the shallow parser), i.e. of its statement list: as number of
 * statements, as source lines of code (lines with code tokens) or as lines of code (from the first to the last
 * line). The value of an element is its longest method.
 */
public class ShallowParsedLongestStatementListAnalyzer extends NumericMetricAnalyzerBase {

	/** Whether the length is measured in source lines of code. */
	private final boolean slocBased;

	/** Whether the length is measured in statements (which takes precedence). */
	private final boolean statementBased;

	/** Constructor. */
	public ShallowParsedLongestStatementListAnalyzer(ILogger logger, boolean slocBased, boolean statementBased) {
		super(logger);
		this.slocBased = slocBased;
		this.statementBased = statementBased;
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "LSL";
	}

	/** {@inheritDoc} */
	@Override
	protected void calculateMetrics(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		for (ShallowEntity method : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			List<IToken> tokens = method.includedTokens();
			if (!tokens.isEmpty()) {
				reportMetricValueForFilteredTokenRegion(getLength(method, tokens), tokens.get(0),
						tokens.get(tokens.size() - 1));
			}
		}
	}

	/** Returns the length of the method with the given tokens. */
	private int getLength(ShallowEntity method, List<IToken> tokens) {
		if (statementBased) {
			return countStatements(method.getChildren());
		}
		if (slocBased) {
			Set<Integer> codeLines = new HashSet<>();
			for (IToken token : tokens) {
				ETokenClass tokenClass = token.getType().getTokenClass();
				if (tokenClass != ETokenClass.COMMENT && tokenClass != ETokenClass.WHITESPACE
						&& tokenClass != ETokenClass.SYNTHETIC) {
					codeLines.add(token.getLineNumber());
				}
			}
			return codeLines.size();
		}
		IToken last = tokens.get(tokens.size() - 1);
		int lastLine = last.getLineNumber() + (int) last.getText().chars().filter(c -> c == '\n').count();
		return lastLine - tokens.get(0).getLineNumber() + 1;
	}

	/** Returns the number of statements, including nested ones (but not those of nested methods or types). */
	private static int countStatements(List<ShallowEntity> entities) {
		int count = 0;
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.STATEMENT) {
				count += 1 + countStatements(entity.getChildren());
			}
		}
		return count;
	}
}
