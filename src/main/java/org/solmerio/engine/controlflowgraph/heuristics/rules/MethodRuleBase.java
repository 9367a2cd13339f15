package org.solmerio.engine.controlflowgraph.heuristics.rules;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Base class of the rules for functions, methods and lambdas. The entry is a node that defines the
 * parameters; the body follows in the scope of the parameters; all returns and the end of the body
 * lead to one synthetic exit node. The output parameters of C-like functions (out, ref, references)
 * belong to the caller: a node after the head and the exit node read them.
 */
public abstract class MethodRuleBase implements IControlFlowRule {

	/** {@inheritDoc} */
	@Override
	public IControlFlowRule.Result transform(List<ShallowEntity> entities, DataFlowContext context,
			ControlFlowCreator creator) throws SolmeRioException {
		ShallowEntity methodEntity = entities.get(0);
		context.openFunction();
		context.getDefUseHeuristic().openNewScope();
		ControlFlowNode parameterNode = context
				.createParameterNode(extractParameterListTokens(methodEntity, context), methodEntity);
		List<String> outputParameters = new ArrayList<>();
		if (context.getDefUseHeuristic() instanceof CLikeDefUseHeuristicBase heuristic) {
			outputParameters.addAll(heuristic.getOutputParameters());
		}
		ControlFlowNode lastHeadNode = insertAdditionalInitializerNodes(parameterNode, entities, context);
		if (!outputParameters.isEmpty()) {
			ControlFlowNode callerValues = context.createSyntheticNode();
			callerValues.getReadWriteInfo().getReads().addAll(outputParameters);
			ControlFlowNode.link(lastHeadNode, callerValues);
			lastHeadNode = callerValues;
		}
		Result body = RuleUtils.transformInNewScope(creator, context, methodEntity.getChildren());
		context.getDefUseHeuristic().closeCurrentScope();
		ControlFlowNode.link(lastHeadNode, body.getEntryNode());

		List<ControlFlowNode> returnNodes = context.closeFunction();
		ControlFlowNode exitNode = context.createSyntheticNode();
		exitNode.getReadWriteInfo().getReads().addAll(outputParameters);
		for (ControlFlowNode node : body.getExitNodes()) {
			ControlFlowNode.link(node, exitNode);
		}
		for (ControlFlowNode node : returnNodes) {
			ControlFlowNode.link(node, exitNode);
		}
		return new Result(1, parameterNode, List.of(exitNode));
	}

	/**
	 * Returns the tokens of the parameter list; the default ignores the context. Rules that need other
	 * entities of the file (e.g. a separate declaration) override this.
	 */
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity, DataFlowContext context) {
		return extractParameterListTokens(methodEntity);
	}

	/** Returns the tokens of the parameter list (without parentheses). */
	protected abstract List<IToken> extractParameterListTokens(ShallowEntity methodEntity);

	/**
	 * Hook for nodes that run between the parameters and the body (e.g. initializer lists of
	 * constructors); returns the last of them, which the body follows. The default adds none.
	 */
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
			List<ShallowEntity> entities, DataFlowContext context) {
		return parameterNode;
	}
}
