package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;

/**
 * Finds the variables that a piece of code reads, declares, assigns and dereferences. The heuristic
 * knows the variables declared so far in nested scopes (and the file scope), so that only the use of
 * known variables counts; parsing a declaration makes its variables known in the current scope.
 */
public interface IDefUseHeuristic {

	/** Parses the reads and writes of the tokens of a statement (or a part of one, e.g. a condition). */
	VariableReadWriteInfo parseReadWriteInfo(List<IToken> tokens);

	/**
	 * Parses the parameter list of a function (the tokens between its parentheses); the parameters
	 * are definitions with default initialization.
	 */
	VariableReadWriteInfo parseParameterList(List<IToken> parameterListTokens, ShallowEntity functionEntity);

	/** Opens a new innermost scope for declarations. */
	void openNewScope();

	/** Closes the innermost scope; its variables become unknown. */
	void closeCurrentScope();

	/** Makes a variable known in all scopes of the file (e.g. a global variable). */
	void addToFileScope(String variable);

	/** Returns whether a variable of the given name is known in the current scopes. */
	boolean isKnownVariableName(String variable);
}
