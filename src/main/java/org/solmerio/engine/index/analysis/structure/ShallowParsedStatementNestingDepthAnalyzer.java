package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Measures the nesting depth of the statements of each method (found by the shallow parser): statements directly
 * in the method have depth 0, each statement with nested statements (e.g. a loop) adds one level. The value of an
 * element is the maximum of its methods.
 */
public class ShallowParsedStatementNestingDepthAnalyzer extends NumericMetricAnalyzerBase {

	/** Constructor. */
	public ShallowParsedStatementNestingDepthAnalyzer(ILogger logger) {
		super(logger);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMetricName() {
		return "Nesting Depth";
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
				reportMetricValueForFilteredTokenRegion(getNestingDepth(method.getChildren()), tokens.get(0),
						tokens.get(tokens.size() - 1));
			}
		}
	}

	/** Returns the maximal nesting depth of the statements (0 if none nests further statements). */
	private static int getNestingDepth(List<ShallowEntity> entities) {
		int depth = 0;
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.STATEMENT && hasStatementChildren(entity)) {
				depth = Math.max(depth, 1 + getNestingDepth(entity.getChildren()));
			}
		}
		return depth;
	}

	/** Returns whether the entity has a statement as child. */
	private static boolean hasStatementChildren(ShallowEntity entity) {
		return !entity.getChildrenOfType(EShallowEntityType.STATEMENT).isEmpty();
	}
}
