package org.solmerio.engine.controlflowgraph.heuristics.rules;

import com.google.common.collect.Iterables;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A collection of Utils that are commonly used when writing rules.
 */
public class RuleUtils {

	/**
	 * Evaluates the data flow inside a new scope. This should be done whenever
	 * this data flow could interfere with the parents data flow. It should NOT!
	 * be done whenever the transformed {@link ShallowEntity}s are part of a
	 * parent or child data flow. Lambda children are skipped.
	 */
	public static IControlFlowRule.Result transformInNewScope(ControlFlowCreator creator, DataFlowContext context,
			List<ShallowEntity> children) throws SolmeRioException {
		// The scope is opened before the transform and closed after it, so definitions made in
		// these children are confined to it; an exception from the transform skips the close.
		context.getDefUseHeuristic().openNewScope();
		// Lambda children are left out here because their bodies become separate graphs that are
		// attached to nodes and not spliced into this flow.
		IControlFlowRule.Result body = creator.transform(CollectionUtils.filter(children,
				c -> !ShallowParsingUtils.isLambdaMethod(c)));
		context.getDefUseHeuristic().closeCurrentScope();
		return body;
	}

	/**
	 * Returns the tokens between the first pair of parentheses of the given
	 * entity, taking nesting into account.
	 */
	public static List<IToken> getTokensBetweenFirstParenthesisPair(ShallowEntity entity) {
		return TokenStreamUtils.tokensBetweenWithNesting(entity.includedTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
	}

	/**
	 * Returns all tokens up to and including the first balanced pair of parenthesis.
	 */
	public static List<IToken> getTokensUpToAndIncludingFirstParenthesisPair(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int openingParenthesis = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN);
		// Without an opening parenthesis there is nothing to stop at, so only the entity's own
		// start tokens are returned.
		if(openingParenthesis==-1){
			return entity.ownStartTokens();
		}
		// The search starts one past the opening parenthesis. For tokens "if ( a ( b ) ) x", the
		// opening parenthesis is at 1 and the match is at 6.
		int closingParenthesis = TokenStreamUtils.findMatchingClosingToken(tokens, openingParenthesis+1, ETokenType.LPAREN, ETokenType.RPAREN);
		// An unbalanced parenthesis falls back to the own start tokens, the same as having none.
		if(closingParenthesis==-1){
			return entity.ownStartTokens();
		}
		// The end index of subList is exclusive, so +1 keeps the closing parenthesis. In the
		// example above this gives tokens 0 through 6.
		return tokens.subList(0, closingParenthesis+1);
	}


	/**
	 * If the list contains an entity at the given index and it matches the
	 * supplied matcher, its children are evaluated in a new scope, null is
	 * returned otherwise.
	 */
	public static IControlFlowRule.Result parseEntityIfExists(IShallowEntityMatcher matcher, List<ShallowEntity> entities,
			ControlFlowCreator creator, DataFlowContext context, int index) throws SolmeRioException {
		// A negative index is not guarded and would make get throw.
		if (index >= entities.size()) {
			return null;
		}
		ShallowEntity entity = entities.get(index);
		// Returning null tells the caller the optional entity is absent, which differs from an
		// empty result.
		if (!matcher.matches(entity)) {
			return null;
		}

		return transformInNewScope(creator, context, entity.getChildren());
	}

	/**
	 * Evaluates the children of a {@link ShallowEntity} representing a statement
	 * and attaches potential lambdas to the supplied {@link ControlFlowNode} as
	 * {@link ControlFlowGraph}s.
	 */
	public static void attachLambdaGraphs(ShallowEntity parentStatement, ControlFlowCreator creator,
			ControlFlowNode parentNode) throws SolmeRioException {
		for (ShallowEntity lambda : CollectionUtils.filter(parentStatement.getChildren(), ShallowParsingUtils::isLambdaMethod)) {
			attachLambdaGraph(creator, parentNode, lambda);
		}
	}

	/**
	 * Evaluates the children of a {@link ShallowEntity} representing a statement
	 * and determines who is the parent of each lambda. The lambdas are then
	 * attached to their parent as {@link ControlFlowGraph}s.
	 */
	public static void attachLambdaGraphs(ShallowEntity parentStatement, ControlFlowCreator creator,
			ControlFlowNode... parentNodeCandidates) throws SolmeRioException {
		for (ShallowEntity lambda : CollectionUtils.filter(parentStatement.getChildren(), ShallowParsingUtils::isLambdaMethod)) {
			for (ControlFlowNode parentNodeCandidate : parentNodeCandidates) {
				List<IToken> candidateTokens = parentNodeCandidate.getTokens();
				// The lambda belongs to the first candidate whose tokens contain its first token.
				// A lambda that no candidate contains is not attached anywhere.
				IToken firstLambdaToken = lambda.includedTokens().get(0);
				if (candidateTokens.contains(firstLambdaToken)) {
					attachLambdaGraph(creator, parentNodeCandidate, lambda);
					break;
				}
			}
		}
	}

	/**
	 * Creates a CFG from the body of a lambda and attaches it to the supplied
	 * {@link ControlFlowNode}.
	 */
	private static void attachLambdaGraph(ControlFlowCreator creator, ControlFlowNode parentNode, ShallowEntity lambdaChild)
			throws SolmeRioException {
		IControlFlowRule.Result result = creator.transform(Collections.singletonList(lambdaChild));
		// getOnlyElement throws if the lambda body yields zero or several exit nodes, so each
		// lambda graph has exactly one exit.
		ControlFlowNode exitNode = Iterables.getOnlyElement(result.getExitNodes());
		ControlFlowGraph lambdaCfg = new ControlFlowGraph(result.getEntryNode(), exitNode, lambdaChild.getName(),
				Collections.singletonList(lambdaChild), false);
		parentNode.attachLambda(lambdaCfg);
	}

}
