package org.solmerio.engine.controlflowgraph.heuristics.abap.rules;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.heuristics.ControlFlowCreator;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowContext;
import org.solmerio.engine.controlflowgraph.heuristics.abap.AbapDefUseHeuristic;
import org.solmerio.engine.controlflowgraph.heuristics.rules.MethodRuleBase;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Rule for ABAP processing blocks (methods, forms, function modules, modules, event blocks). The
 * parameters of a FORM are in its head; those of a method implementation are in the METHODS
 * declaration of the same name in the class definition. The output parameters (EXPORTING, CHANGING,
 * RETURNING, TABLES) belong to the caller: they are read after the parameters and at the exit.
 */
public class FunctionLikeRule extends MethodRuleBase {

	/**
	 * {@inheritDoc} The exit reads the output parameters, since their values go back to the caller,
	 * so that writes to them are no dead stores.
	 */
	@Override
	public Result transform(List<ShallowEntity> entities, DataFlowContext context, ControlFlowCreator creator)
			throws SolmeRioException {
		Result result = super.transform(entities, context, creator);
		for (ControlFlowNode exitNode : result.getExitNodes()) {
			exitNode.getReadWriteInfo().getReads().addAll(getOutputParameters(context));
		}
		return result;
	}

	/**
	 * Adds a node after the parameters that reads the output parameters: their values before the
	 * call are the caller's, so an output parameter that is written before it is read is still used.
	 */
	@Override
	protected ControlFlowNode insertAdditionalInitializerNodes(ControlFlowNode parameterNode,
			List<ShallowEntity> entities, DataFlowContext context) {
		List<String> outputParameters = getOutputParameters(context);
		if (outputParameters.isEmpty()) {
			return parameterNode;
		}
		ControlFlowNode callerValues = context.createSyntheticNode();
		callerValues.getReadWriteInfo().getReads().addAll(outputParameters);
		ControlFlowNode.link(parameterNode, callerValues);
		return callerValues;
	}

	/** Returns the output parameters of the parameter list parsed last (that of the processing block). */
	private static List<String> getOutputParameters(DataFlowContext context) {
		if (context.getDefUseHeuristic() instanceof AbapDefUseHeuristic heuristic) {
			return heuristic.getOutputParameters();
		}
		return new ArrayList<>();
	}

	/** {@inheritDoc} */
	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity, DataFlowContext context) {
		if ("method".equalsIgnoreCase(methodEntity.getSubtype())) {
			ShallowEntity declaration = findDeclaration(methodEntity, context.getEntities());
			if (declaration == null) {
				return new ArrayList<>();
			}
			return tokensAfterName(declaration);
		}
		return extractParameterListTokens(methodEntity);
	}

	/** {@inheritDoc} */
	@Override
	protected List<IToken> extractParameterListTokens(ShallowEntity methodEntity) {
		if ("form".equalsIgnoreCase(methodEntity.getSubtype())) {
			return tokensAfterName(methodEntity);
		}
		return new ArrayList<>();
	}

	/**
	 * Finds the METHODS declaration for the method implementation: in the class definition with the
	 * name of the implementing class (in the file or another file of the context), or anywhere in the
	 * entities if that class is not found.
	 */
	private static ShallowEntity findDeclaration(ShallowEntity methodEntity, List<ShallowEntity> entities) {
		String className = null;
		if (methodEntity.getParent() != null) {
			className = methodEntity.getParent().getName();
		}
		ShallowEntity anyDeclaration = null;
		for (ShallowEntity declaration : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			if (!"method declaration".equals(declaration.getSubtype())
					|| !declaration.getName().equalsIgnoreCase(methodEntity.getName())) {
				continue;
			}
			ShallowEntity type = declaration.getParent();
			if (className != null && type != null && className.equalsIgnoreCase(type.getName())) {
				return declaration;
			}
			if (anyDeclaration == null) {
				anyDeclaration = declaration;
			}
		}
		return anyDeclaration;
	}

	/** Returns the own start tokens after the keyword and the name, without the final period. */
	private static List<IToken> tokensAfterName(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		int start = Math.min(2, tokens.size());
		if (tokens.size() > 2 && tokens.get(1).getType() == ETokenType.COLON) {
			start = 3;
		}
		int end = tokens.size();
		if (end > start && tokens.get(end - 1).getType() == ETokenType.DOT) {
			end--;
		}
		return tokens.subList(start, end);
	}
}
