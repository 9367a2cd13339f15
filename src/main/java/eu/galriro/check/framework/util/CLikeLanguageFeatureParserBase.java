package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.clike.CLikeTypeInfoExtractor;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Reads language features from the tokens and entities of a C-like language:
 * declared variable names, parameters, variable writes and generic exception
 * classes.
 */
public abstract class CLikeLanguageFeatureParserBase {

	/** Opening token types of nestings. */
	private static final List<ETokenType> OPEN = List.of(ETokenType.LPAREN, ETokenType.LBRACK, ETokenType.LBRACE,
			ETokenType.LT);

	/** Closing token types of nestings. */
	private static final List<ETokenType> CLOSE = List.of(ETokenType.RPAREN, ETokenType.RBRACK, ETokenType.RBRACE,
			ETokenType.GT);

	/** The assignment operators. */
	private static final Set<ETokenType> ASSIGNMENTS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.LSHIFTEQ, ETokenType.RSHIFTEQ, ETokenType.URSHIFTEQ,
			ETokenType.POWEREQ);

	/** The names of the exception classes that count as generic. */
	private final Set<String> genericExceptionClasses;

	/** Constructor. */
	protected CLikeLanguageFeatureParserBase(Set<String> genericExceptionClasses) {
		this.genericExceptionClasses = genericExceptionClasses;
	}

	/** Returns whether the (simple or qualified) class name denotes a generic exception class. */
	public boolean isGenericExceptionClass(String className) {
		return genericExceptionClasses.contains(className);
	}

	/**
	 * Returns the names declared by the declaration tokens (of an attribute or
	 * local variable; several declarators separated by commas).
	 */
	public List<IToken> getVariableNamesFromTokens(List<IToken> declarationTokens) {
		List<IToken> result = new ArrayList<>();
		List<IToken> tokens = TokenStreamUtils.removeAtEnd(declarationTokens, ETokenType.SEMICOLON);
		for (List<IToken> declarator : TokenStreamUtils.splitWithNesting(tokens, ETokenType.COMMA, OPEN, CLOSE)) {
			IToken name = getVariableNameFromTokens(declarator);
			if (name != null) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Returns the name declared by one declarator: the identifier before the
	 * initializer and array brackets, or null if there is none.
	 */
	public IToken getVariableNameFromTokens(List<IToken> declaratorTokens) {
		int end = TokenStreamUtils.findFirstTopLevel(declaratorTokens, 0, EnumSet.of(ETokenType.EQ), OPEN, CLOSE);
		if (end < 0) {
			end = declaratorTokens.size();
		}
		for (int i = 0; i + 2 < end; i++) {
			if (declaratorTokens.get(i).getType() == ETokenType.LPAREN
					&& declaratorTokens.get(i + 1).getType() == ETokenType.MULT
					&& declaratorTokens.get(i + 2).getType() == ETokenType.IDENTIFIER) {
				return declaratorTokens.get(i + 2);
			}
		}
		int depth = 0;
		for (int i = end - 1; i >= 0; i--) {
			ETokenType type = declaratorTokens.get(i).getType();
			if (type == ETokenType.RBRACK || type == ETokenType.RPAREN || type == ETokenType.GT) {
				depth++;
			} else if (type == ETokenType.LBRACK || type == ETokenType.LPAREN || type == ETokenType.LT) {
				depth--;
			} else if (depth == 0 && type == ETokenType.IDENTIFIER) {
				return declaratorTokens.get(i);
			} else if (depth == 0 && type != ETokenType.MULT && type != ETokenType.AND) {
				return null;
			}
		}
		return null;
	}

	/** Returns the tokens of the parameters of the method, split at top-level commas. */
	public List<List<IToken>> getSplitParameterTokens(ShallowEntity method) {
		return CLikeTypeInfoExtractor.splitParameters(method);
	}

	/** Returns whether the parameter tokens declare a variable-length argument list. */
	public boolean hasVariableLengthArgumentList(List<IToken> parameterTokens) {
		return TokenStreamUtils.contains(parameterTokens, ETokenType.ELLIPSIS, ETokenType.PARAMS);
	}

	/**
	 * Returns the tokens where the variable is written: assigned (also with
	 * compound assignment) or incremented/decremented. With qualified access,
	 * writes through {@code this.name} count; if the variable is shadowed by a
	 * local variable, only those count.
	 */
	public List<IToken> getVariableWritesFromTokens(List<IToken> tokens, String variableName,
			boolean includeQualifiedAccess, boolean isShadowed) {
		List<IToken> writes = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			IToken token = tokens.get(i);
			if (token.getType() != ETokenType.IDENTIFIER || !token.getText().equals(variableName)) {
				continue;
			}
			boolean qualified = i >= 2 && (tokens.get(i - 1).getType() == ETokenType.DOT
					|| tokens.get(i - 1).getType() == ETokenType.POINTERTO)
					&& tokens.get(i - 2).getType() == ETokenType.THIS;
			boolean memberOfOther = i >= 1 && (tokens.get(i - 1).getType() == ETokenType.DOT
					|| tokens.get(i - 1).getType() == ETokenType.POINTERTO) && !qualified;
			if (memberOfOther || (qualified && !includeQualifiedAccess) || (!qualified && isShadowed)) {
				continue;
			}
			boolean assigned = i + 1 < tokens.size() && ASSIGNMENTS.contains(tokens.get(i + 1).getType());
			int before = qualified ? i - 3 : i - 1;
			boolean incremented = (i + 1 < tokens.size() && isIncrement(tokens.get(i + 1)))
					|| (before >= 0 && isIncrement(tokens.get(before)));
			if (assigned || incremented) {
				writes.add(token);
			}
		}
		return writes;
	}

	/** Returns whether the token is ++ or --. */
	private static boolean isIncrement(IToken token) {
		return token.getType() == ETokenType.PLUSPLUS || token.getType() == ETokenType.MINUSMINUS;
	}
}
