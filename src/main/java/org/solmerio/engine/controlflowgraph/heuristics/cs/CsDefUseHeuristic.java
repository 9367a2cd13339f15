package org.solmerio.engine.controlflowgraph.heuristics.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.heuristics.clike.CLikeDefUseHeuristicBase;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Def-use heuristic for C#. Besides the C-like constructs it knows the argument modifiers: an
 * <code>out</code> argument is written by the call (<code>out var x</code> and <code>out T x</code>
 * declare it), a <code>ref</code> argument is read and written.
 */
public class CsDefUseHeuristic extends CLikeDefUseHeuristicBase {

	/** The operators that dereference the variable before them. */
	public static final EnumSet<ETokenType> DEREFERENCE_OPERATORS = EnumSet.of(ETokenType.DOT, ETokenType.LBRACK,
			ETokenType.POINTERTO);

	/** Constructor. */
	public CsDefUseHeuristic(ILogger logger) {
		super(EnumSet.of(ETokenType.REF, ETokenType.OUT, ETokenType.IN, ETokenType.PARAMS, ETokenType.THIS,
				ETokenType.READONLY),
				EnumSet.of(ETokenType.BOOL, ETokenType.BYTE, ETokenType.SBYTE, ETokenType.CHAR, ETokenType.SHORT,
						ETokenType.USHORT, ETokenType.INT, ETokenType.UINT, ETokenType.LONG, ETokenType.ULONG,
						ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.DECIMAL, ETokenType.STRING, ETokenType.OBJECT,
						ETokenType.DYNAMIC, ETokenType.VOID),
				EnumSet.of(ETokenType.VAR), DEREFERENCE_OPERATORS, EnumSet.of(ETokenType.OUT), logger);
	}

	/** Adds the declarations by <code>out var x</code> / <code>out T x</code> and the writes of <code>ref x</code>. */
	@Override
	protected void modifyReadWriteInfoLanguageSpecific(List<IToken> tokens, VariableReadWriteInfo readWriteInfo) {
		for (int i = 0; i + 1 < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.OUT && i + 2 < tokens.size()
					&& tokens.get(i + 2).getType() == ETokenType.IDENTIFIER
					&& isTypeToken(tokens.get(i + 1))) {
				String name = tokens.get(i + 2).getText();
				readWriteInfo.getDefinitions().add(new VariableWrite(name));
				declare(name);
			} else if (type == ETokenType.REF && tokens.get(i + 1).getType() == ETokenType.IDENTIFIER
					&& isKnown(tokens.get(i + 1).getText())
					&& (i + 2 >= tokens.size() || !DEREFERENCE_OPERATORS.contains(tokens.get(i + 2).getType()))) {
				readWriteInfo.getAssignments().add(new VariableWrite(tokens.get(i + 1).getText()));
			}
		}
	}

	/** Returns whether the token can be the type of an out variable declaration. */
	private boolean isTypeToken(IToken token) {
		return token.getType() == ETokenType.IDENTIFIER || declarationKeywords.contains(token.getType())
				|| primitiveTypes.contains(token.getType());
	}
}
