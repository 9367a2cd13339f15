package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for for loops with their header in parentheses. A header with semicolons is a classic loop
 * (initialization, condition, update); a header with the for-each separator (e.g. <code>:</code> or
 * <code>in</code>) outside of nested parentheses is a loop over the elements of a collection, whose
 * loop variable gets a new value in each iteration.
 */
public class ForRule extends LoopRuleBase {

	/** Recognizes the separator between the loop variable and the collection of a for-each loop. */
	private final Predicate<IToken> forEachSeparator;

	/** Constructor for a separator given by its token type. */
	public ForRule(ETokenType forEachSeparatorType) {
		this(token -> token.getType() == forEachSeparatorType);
	}

	/** Constructor. */
	public ForRule(Predicate<IToken> forEachSeparator) {
		this.forEachSeparator = forEachSeparator;
	}

	/** {@inheritDoc} */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		ShallowEntity forEntity = entities.get(0);
		List<IToken> header = RuleUtils.getTokensBetweenFirstParenthesisPair(forEntity);
		context.getDefUseHeuristic().openNewScope();
		Result result;
		if (TokenStreamUtils.contains(header, ETokenType.SEMICOLON)) {
			result = transformClassicLoop(forEntity, header, context, creator);
		} else {
			result = transformForEachLoop(forEntity, header, context, creator);
		}
		context.getDefUseHeuristic().closeCurrentScope();
		return result;
	}

	/** Transforms <code>for (init; condition; update)</code>. */
	private Result transformClassicLoop(ShallowEntity forEntity, List<IToken> header, DataFlowContext context,
			ControlFlowCreator creator) throws SolmeRioException {
		List<List<IToken>> parts = TokenStreamUtils.splitWithNesting(header, ETokenType.SEMICOLON, ETokenType.LPAREN,
				ETokenType.RPAREN);
		List<IToken> initialization = parts.get(0);
		List<IToken> condition = parts.size() > 1 ? parts.get(1) : new ArrayList<>();
		List<IToken> update = parts.size() > 2 ? parts.get(2) : new ArrayList<>();

		ControlFlowNode initializationNode = null;
		if (!initialization.isEmpty()) {
			initializationNode = context.createNode(initialization, false);
		}
		ControlFlowNode conditionNode;
		if (condition.isEmpty()) {
			conditionNode = context.createSyntheticNode();
		} else {
			conditionNode = context.createNode(condition, true);
		}
		RuleUtils.attachLambdaGraphs(forEntity, creator, conditionNode);
		if (initializationNode != null) {
			ControlFlowNode.link(initializationNode, conditionNode);
		}

		Result body = transformChildrenWithNewLoopContext(context, creator, forEntity.getChildren());
		ControlFlowNode.link(conditionNode, body.getEntryNode());

		ControlFlowNode updateNode = conditionNode;
		if (!update.isEmpty()) {
			updateNode = context.createNode(update, false);
			ControlFlowNode.link(updateNode, conditionNode);
			updateNode.setContinuesWithLoopReturnEdge(true);
		}
		for (ControlFlowNode exitNode : body.getExitNodes()) {
			ControlFlowNode.link(exitNode, updateNode);
			if (updateNode == conditionNode) {
				exitNode.setContinuesWithLoopReturnEdge(true);
			}
		}

		List<ControlFlowNode> exitNodes = handleContinueAndBreak(context, updateNode);
		if (!condition.isEmpty()) {
			exitNodes.add(conditionNode);
		}
		ControlFlowNode entry = initializationNode;
		if (entry == null) {
			entry = conditionNode;
		}
		return new Result(1, entry, exitNodes);
	}

	/** Transforms a for-each loop; the header node assigns the loop variable and reads the collection. */
	private Result transformForEachLoop(ShallowEntity forEntity, List<IToken> header, DataFlowContext context,
			ControlFlowCreator creator) throws SolmeRioException {
		int separatorIndex = findTopLevelSeparator(header);
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		if (separatorIndex < 0) {
			info.addAll(context.getDefUseHeuristic().parseReadWriteInfo(header));
		} else {
			info.addAll(context.getDefUseHeuristic().parseReadWriteInfo(header.subList(separatorIndex + 1, header.size())));
			VariableReadWriteInfo variableInfo = context.getDefUseHeuristic()
					.parseReadWriteInfo(header.subList(0, separatorIndex));
			for (VariableWrite write : variableInfo.getAllWrites()) {
				// the loop variable receives an element of the collection, not a default value
				write.setDefaultInitialization(false);
			}
			info.addAll(variableInfo);
		}
		ControlFlowNode headNode = new ControlFlowNode(RuleUtils.getTokensUpToAndIncludingFirstParenthesisPair(forEntity),
				info);
		RuleUtils.attachLambdaGraphs(forEntity, creator, headNode);

		Result body = transformChildrenWithNewLoopContext(context, creator, forEntity.getChildren());
		ControlFlowNode.link(headNode, body.getEntryNode());
		for (ControlFlowNode exitNode : body.getExitNodes()) {
			ControlFlowNode.link(exitNode, headNode);
			exitNode.setContinuesWithLoopReturnEdge(true);
		}
		List<ControlFlowNode> exitNodes = handleContinueAndBreak(context, headNode);
		exitNodes.add(headNode);
		return new Result(1, headNode, exitNodes);
	}

	/** Returns the index of the for-each separator outside of nested brackets, or -1. */
	private int findTopLevelSeparator(List<IToken> header) {
		int depth = 0;
		for (int i = 0; i < header.size(); i++) {
			ETokenType type = header.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LT) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.GT) {
				depth = Math.max(0, depth - 1);
			} else if (depth == 0 && forEachSeparator.test(header.get(i))) {
				return i;
			}
		}
		return -1;
	}
}
