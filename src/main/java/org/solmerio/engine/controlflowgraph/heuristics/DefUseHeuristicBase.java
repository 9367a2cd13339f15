package org.solmerio.engine.controlflowgraph.heuristics;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.logging.ILogger;

/** Base class for def-use heuristics that keeps the scopes of the known variables. */
public abstract class DefUseHeuristicBase implements IDefUseHeuristic {

	/** The logger. */
	protected final ILogger logger;

	/** The variables known in all scopes of the file. */
	private final Set<String> fileScope = new HashSet<>();

	/** The scopes, innermost first. */
	private final Deque<Set<String>> scopes = new ArrayDeque<>();

	/** Constructor. */
	protected DefUseHeuristicBase(ILogger logger) {
		this.logger = logger;
		scopes.push(new HashSet<>());
	}

	/** {@inheritDoc} */
	@Override
	public void openNewScope() {
		scopes.push(new HashSet<>());
	}

	/** {@inheritDoc} */
	@Override
	public void closeCurrentScope() {
		// the outermost scope stays, so that unbalanced closing does no harm
		if (scopes.size() > 1) {
			scopes.pop();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void addToFileScope(String variable) {
		fileScope.add(normalizeName(variable));
	}

	/** {@inheritDoc} */
	@Override
	public boolean isKnownVariableName(String variable) {
		String name = normalizeName(variable);
		if (fileScope.contains(name)) {
			return true;
		}
		for (Set<String> scope : scopes) {
			if (scope.contains(name)) {
				return true;
			}
		}
		return false;
	}

	/** Short form of {@link #isKnownVariableName(String)}. */
	protected boolean isKnown(String variable) {
		return isKnownVariableName(variable);
	}

	/** Makes the variable known in the current scope. */
	protected void declare(String variable) {
		scopes.peek().add(normalizeName(variable));
	}

	/** Makes the variables defined by the info known in the current scope. */
	protected void declareDefinitions(VariableReadWriteInfo info) {
		for (VariableWrite definition : info.getDefinitions()) {
			declare(definition.getChangedVariable());
		}
	}

	/**
	 * Returns the name under which a variable is stored; languages whose names ignore case
	 * normalize it.
	 */
	protected String normalizeName(String variable) {
		return variable;
	}
}
