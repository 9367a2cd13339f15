package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * The state of the creation of the control flow graphs of one file: the language heuristics, the
 * entities of the file, and the targets of the jumps (return, break, continue, goto) of the
 * functions, loops and switches being created.
 */
public class DataFlowContext {

	/** The kinds of constructs that are targets of jumps. */
	private enum EJumpScope {
		/** A function: target of returns. */
		FUNCTION,
		/** A loop: target of breaks and continues. */
		LOOP,
		/** A switch: target of breaks. */
		SWITCH
	}

	/** The jumps of a function, loop or switch being created. */
	public static final class Jumps {

		/** The kind of the construct. */
		private final EJumpScope scope;

		/** The nodes that leave the construct (breaks, or returns for functions). */
		private final List<ControlFlowNode> leavingNodes = new ArrayList<>();

		/** The nodes that continue with the next iteration (loops only). */
		private final List<ControlFlowNode> continueNodes = new ArrayList<>();

		/** The node of the switch expression (switches only). */
		private ControlFlowNode switchNode;

		/** Whether the switch has a default case (switches only). */
		private boolean hasDefaultCase;

		/** Constructor. */
		private Jumps(EJumpScope scope) {
			this.scope = scope;
		}

		/** Returns the nodes that leave the construct: breaks of loops and switches, returns of functions. */
		public UnmodifiableList<ControlFlowNode> getLeavingNodes() {
			return CollectionUtils.asUnmodifiable(leavingNodes);
		}

		/** Returns the nodes that continue with the next iteration of a loop. */
		public UnmodifiableList<ControlFlowNode> getContinueNodes() {
			return CollectionUtils.asUnmodifiable(continueNodes);
		}

		/** Returns whether a switch has a default case. */
		public boolean hasDefaultCase() {
			return hasDefaultCase;
		}
	}

	/** The language. */
	private final ELanguage language;

	/** All entities of the file, followed by those of other files that the rules may look up (e.g. class definitions). */
	private final List<ShallowEntity> entities;

	/** The logger. */
	private final ILogger logger;

	/** The def-use heuristic. */
	private final IDefUseHeuristic defUseHeuristic;

	/** The condition heuristic. */
	private final IConditionHeuristic conditionHeuristic;

	/** The labels and gotos. */
	private final CodeLabelManager codeLabelManager = new CodeLabelManager();

	/** The constructs with jump targets being created, innermost first. */
	private final Deque<Jumps> jumpScopes = new ArrayDeque<>();

	/** Constructor. */
	public DataFlowContext(ELanguage language, List<ShallowEntity> entities, ILogger logger) {
		this.language = language;
		this.entities = entities;
		this.logger = logger;
		this.defUseHeuristic = DataFlowHeuristicFactory.createDefUseHeuristic(language, logger);
		this.conditionHeuristic = DataFlowHeuristicFactory.createConditionHeuristic(language, defUseHeuristic);
	}

	/** Returns the language. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns all entities of the file, followed by those of other files that the rules may look up. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the logger. */
	public ILogger getLogger() {
		return logger;
	}

	/** Returns the def-use heuristic. */
	public IDefUseHeuristic getDefUseHeuristic() {
		return defUseHeuristic;
	}

	/** Returns the condition heuristic. */
	public IConditionHeuristic getConditionHeuristic() {
		return conditionHeuristic;
	}

	/** Returns the manager of labels and gotos. */
	public CodeLabelManager getCodeLabelManager() {
		return codeLabelManager;
	}

	/**
	 * Creates a node for the tokens, with the reads and writes the def-use heuristic finds. A
	 * condition node's first successor must be the branch taken if the condition holds.
	 */
	public ControlFlowNode createNode(List<IToken> tokens, boolean isCondition) {
		ControlFlowNode node = new ControlFlowNode(tokens, defUseHeuristic.parseReadWriteInfo(tokens));
		node.setCondition(isCondition);
		return node;
	}

	/** Creates the node that defines the parameters of a function. */
	public ControlFlowNode createParameterNode(List<IToken> parameterTokens, ShallowEntity functionEntity) {
		VariableReadWriteInfo info = defUseHeuristic.parseParameterList(parameterTokens, functionEntity);
		return new ControlFlowNode(parameterTokens, info);
	}

	/** Creates a synthetic node (without tokens). */
	public ControlFlowNode createSyntheticNode() {
		return new ControlFlowNode();
	}

	/** Starts a function: returns and labels go to it until it is closed. */
	public void openFunction() {
		jumpScopes.push(new Jumps(EJumpScope.FUNCTION));
		codeLabelManager.openFunction();
	}

	/** Ends the innermost function and returns its return nodes. */
	public List<ControlFlowNode> closeFunction() {
		codeLabelManager.closeFunction();
		return closeScope(EJumpScope.FUNCTION).leavingNodes;
	}

	/** Starts a loop: breaks and continues go to it until it is closed. */
	public void openLoop() {
		jumpScopes.push(new Jumps(EJumpScope.LOOP));
	}

	/** Ends the innermost loop and returns its breaks and continues. */
	public Jumps closeLoop() {
		return closeScope(EJumpScope.LOOP);
	}

	/**
	 * Starts a switch with the node of its expression; its cases are entered from that node. In ABAP,
	 * EXIT within a CASE leaves the enclosing loop, so there the switch takes no breaks.
	 */
	public void openSwitch(ControlFlowNode switchNode) {
		Jumps jumps = new Jumps(EJumpScope.SWITCH);
		jumps.switchNode = switchNode;
		jumpScopes.push(jumps);
	}

	/** Ends the innermost switch and returns its breaks and whether it has a default case. */
	public Jumps closeSwitch() {
		return closeScope(EJumpScope.SWITCH);
	}

	/** Returns the node of the expression of the innermost switch, or null outside of switches. */
	public ControlFlowNode getCurrentSwitchNode() {
		Jumps jumps = innermostSwitch();
		if (jumps == null) {
			return null;
		}
		return jumps.switchNode;
	}

	/** Records that the innermost switch has a default case. */
	public void markDefaultCase() {
		Jumps jumps = innermostSwitch();
		if (jumps != null) {
			jumps.hasDefaultCase = true;
		}
	}

	/** Returns the innermost switch of the current function, or null. */
	private Jumps innermostSwitch() {
		for (Jumps jumps : jumpScopes) {
			if (jumps.scope == EJumpScope.FUNCTION) {
				return null;
			}
			if (jumps.scope == EJumpScope.SWITCH) {
				return jumps;
			}
		}
		return null;
	}

	/** Adds a node that leaves the innermost switch from within one of its cases. */
	public void addSwitchExitNode(ControlFlowNode node) {
		Jumps jumps = innermostSwitch();
		if (jumps == null) {
			addReturnNode(node);
			return;
		}
		jumps.leavingNodes.add(node);
	}

	/** Adds a return node (leaves the innermost function). */
	public void addReturnNode(ControlFlowNode node) {
		for (Jumps jumps : jumpScopes) {
			if (jumps.scope == EJumpScope.FUNCTION) {
				jumps.leavingNodes.add(node);
				return;
			}
		}
		logger.debug("Return outside of a function: " + node);
	}

	/**
	 * Adds a break node (leaves the innermost loop or switch). Outside of loops it leaves the function
	 * (as ABAP's EXIT does).
	 */
	public void addBreakNode(ControlFlowNode node) {
		for (Jumps jumps : jumpScopes) {
			if (jumps.scope == EJumpScope.FUNCTION) {
				break;
			}
			if (jumps.scope == EJumpScope.LOOP
					|| (jumps.scope == EJumpScope.SWITCH && language != ELanguage.ABAP)) {
				jumps.leavingNodes.add(node);
				return;
			}
		}
		addReturnNode(node);
	}

	/**
	 * Adds a continue node (continues with the next iteration of the innermost loop). Outside of loops
	 * it leaves the function.
	 */
	public void addContinueNode(ControlFlowNode node) {
		for (Jumps jumps : jumpScopes) {
			if (jumps.scope == EJumpScope.FUNCTION) {
				break;
			}
			if (jumps.scope == EJumpScope.LOOP) {
				jumps.continueNodes.add(node);
				return;
			}
		}
		addReturnNode(node);
	}

	/** Closes the innermost scope, which must be of the given kind (inner ones left open are dropped). */
	private Jumps closeScope(EJumpScope scope) {
		Iterator<Jumps> iterator = jumpScopes.iterator();
		while (iterator.hasNext()) {
			Jumps jumps = iterator.next();
			iterator.remove();
			if (jumps.scope == scope) {
				return jumps;
			}
		}
		logger.debug("Closing a " + scope + " that was not opened");
		return new Jumps(scope);
	}
}
