package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.analysis.structure.NumericMetricAnalyzerBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Measures the cyclomatic complexity of each method (found by the shallow parser): one plus the number of its
 * decision points, i.e. branching and looping keywords, case labels, exception handlers and short-circuit boolean
 * operators. Tokens of methods nested in a method count for the nested one only. The value of an element is the
 * maximum of its methods.
 */
public class CyclomaticComplexityAnalyzer extends NumericMetricAnalyzerBase {

	/** The token types that are decision points. */
	private static final Set<ETokenType> DECISION_TOKEN_TYPES = EnumSet.of(ETokenType.IF, ETokenType.ELSEIF,
			ETokenType.ELSIF, ETokenType.ELIF, ETokenType.WHILE, ETokenType.FOR, ETokenType.FOREACH, ETokenType.LOOP,
			ETokenType.CASE, ETokenType.WHEN, ETokenType.CATCH, ETokenType.EXCEPT, ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.AND, ETokenType.OR);

	/** Constructor. */
	public CyclomaticComplexityAnalyzer(ILogger logger) {
		super(logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "Cyclomatic Complexity";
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
				reportMetricValueForFilteredTokenRegion(1 + countDecisionPoints(method), tokens.get(0),
						tokens.get(tokens.size() - 1));
			}
		}
	}

	/** Returns the number of decision points of the entity, without those of nested methods. */
	private static int countDecisionPoints(ShallowEntity method) {
		int count = 0;
		for (List<IToken> ownTokens : method.ownTokens()) {
			count += countDecisionTokens(ownTokens);
		}
		for (ShallowEntity child : method.getChildren()) {
			if (child.getType() != EShallowEntityType.METHOD && child.getType() != EShallowEntityType.TYPE) {
				count += countDecisionPoints(child);
			}
		}
		return count;
	}

	/** Returns the number of decision tokens in the list. */
	private static int countDecisionTokens(List<IToken> tokens) {
		int count = 0;
		for (IToken token : tokens) {
			if (DECISION_TOKEN_TYPES.contains(token.getType())) {
				count++;
			}
		}
		return count;
	}
}
