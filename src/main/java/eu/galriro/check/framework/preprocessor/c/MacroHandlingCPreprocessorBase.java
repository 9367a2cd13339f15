package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.preprocessor.IPreprocessor;
import eu.galriro.check.framework.preprocessor.MacroExpansionToken;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Base class of the C preprocessor: parses {@code #define}s and expands macro
 * invocations (object-like and function-like macros, {@code #} stringification,
 * {@code ##} token pasting, variadic macros with {@code __VA_ARGS__}). A macro
 * is not expanded again inside its own expansion. Expanded tokens are
 * {@link MacroExpansionToken}s located at the invocation.
 */
public abstract class MacroHandlingCPreprocessorBase implements IPreprocessor {

	/** Holds for tokens that stem from a macro expansion. */
	public static final Predicate<IToken> IS_MACRO_TOKEN = token -> token instanceof MacroExpansionToken;

	/** The parameter name of the variable arguments. */
	public static final String VA_ARGS = "__VA_ARGS__";

	/** The maximal nesting of expansions. */
	private static final int MAX_EXPANSION_DEPTH = 100;

	/** The maximal number of tokens one top-level invocation may produce (guards against blow-ups). */
	private static final int MAX_EXPANSION_TOKENS = 50_000;

	/** The macros known to the preprocessor; {@code #define}s of the processed code are recorded in it. */
	protected final IMacroProvider macroProvider;

	/** Tokens produced in the current top-level expansion. */
	private int producedTokens;

	/** Constructor. */
	protected MacroHandlingCPreprocessorBase(IMacroProvider macroProvider) {
		this.macroProvider = macroProvider;
	}

	/** Returns the macro provider. */
	public IMacroProvider getMacroProvider() {
		return macroProvider;
	}

	/**
	 * Parses a {@code #define} directive (the whole directive text); returns null
	 * if it names no macro.
	 */
	public static MacroDefinition parseDefine(String directiveText, ELanguage language, String originId) {
		String argument = CPreprocessingUtils.getDirectiveArgument(directiveText);
		int index = 0;
		while (index < argument.length() && Character.isJavaIdentifierPart(argument.charAt(index))) {
			index++;
		}
		if (index == 0) {
			return null;
		}
		String name = argument.substring(0, index);
		List<String> parameters = new ArrayList<>();
		boolean functionMacro = index < argument.length() && argument.charAt(index) == '(';
		boolean variadic = false;
		String body;
		if (functionMacro) {
			int close = argument.indexOf(')', index);
			if (close < 0) {
				return null;
			}
			for (String parameter : argument.substring(index + 1, close).split(",")) {
				parameter = parameter.strip();
				if (parameter.isEmpty()) {
					continue;
				}
				if (parameter.equals("...")) {
					variadic = true;
					parameters.add(VA_ARGS);
				} else if (parameter.endsWith("...")) {
					variadic = true;
					parameters.add(parameter.substring(0, parameter.length() - 3).strip());
				} else {
					parameters.add(parameter);
				}
			}
			body = argument.substring(close + 1);
		} else {
			body = argument.substring(index);
		}
		List<IToken> replacement = scanFragment(body, language, originId);
		return new MacroDefinition(name, functionMacro, parameters, variadic, replacement);
	}

	/**
	 * Scans a fragment of a directive (e.g. a replacement list) into tokens
	 * without comments. A {@code #} at the start of the fragment is an operator
	 * here, not the start of a directive line.
	 */
	protected static List<IToken> scanFragment(String text, ELanguage language, String originId) {
		List<IToken> tokens = withoutComments(ScannerUtils.getTokens("_ " + text, language, originId));
		if (tokens.isEmpty()) {
			return tokens;
		}
		return new ArrayList<>(tokens.subList(1, tokens.size()));
	}

	/** Returns the tokens without comments. */
	protected static List<IToken> withoutComments(List<IToken> tokens) {
		List<IToken> result = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() != ETokenClass.COMMENT) {
				result.add(token);
			}
		}
		return result;
	}

	/** Returns whether the token may name a macro. */
	protected static boolean isNameToken(IToken token) {
		return token.getType().isIdentifier() || token.getType().isKeyword();
	}

	/** A macro invocation found in a token list. */
	protected static final class Invocation {

		/** The invoked macro. */
		final MacroDefinition definition;

		/** The index of the macro name. */
		final int start;

		/** The index after the invocation (after the closing parenthesis of a function-like macro). */
		final int end;

		/** The arguments (empty for object-like macros). */
		final List<List<IToken>> arguments;

		Invocation(MacroDefinition definition, int start, int end, List<List<IToken>> arguments) {
			this.definition = definition;
			this.start = start;
			this.end = end;
			this.arguments = arguments;
		}

		/** Returns the index after the invocation. */
		int getEnd() {
			return end;
		}
	}

	/**
	 * Returns the macro invocation starting at the index, or null if the token
	 * there does not invoke a macro (not defined, hidden, or a function-like macro
	 * without arguments).
	 */
	protected Invocation matchInvocation(List<IToken> tokens, int index, Set<String> hidden) {
		IToken token = tokens.get(index);
		if (!isNameToken(token) || hidden.contains(token.getText())) {
			return null;
		}
		MacroDefinition definition = macroProvider.getDefinition(token.getText());
		if (definition == null) {
			return null;
		}
		if (!definition.isFunctionMacro) {
			return new Invocation(definition, index, index + 1, Collections.emptyList());
		}
		int open = skipComments(tokens, index + 1);
		if (open >= tokens.size() || tokens.get(open).getType() != ETokenType.LPAREN) {
			return null;
		}
		List<List<IToken>> arguments = new ArrayList<>();
		List<IToken> current = new ArrayList<>();
		int depth = 0;
		int parameterCount = definition.parameterNames.size();
		for (int i = open + 1; i < tokens.size(); i++) {
			IToken argumentToken = tokens.get(i);
			ETokenType type = argumentToken.getType();
			if (type.getTokenClass() == ETokenClass.COMMENT) {
				continue;
			}
			if (CPreprocessingUtils.isPreprocessorToken(argumentToken)) {
				return null;
			}
			if (type == ETokenType.RPAREN && depth == 0) {
				arguments.add(current);
				if (parameterCount == 0 && arguments.size() == 1 && current.isEmpty()) {
					arguments.clear();
				}
				return new Invocation(definition, index, i + 1, arguments);
			}
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			} else if (type == ETokenType.COMMA && depth == 0
					&& !(definition.isVariadic && arguments.size() >= parameterCount - 1)) {
				arguments.add(current);
				current = new ArrayList<>();
				continue;
			}
			current.add(argumentToken);
		}
		return null;
	}

	/** Returns the first index at or after the given one that is no comment. */
	private static int skipComments(List<IToken> tokens, int index) {
		while (index < tokens.size() && tokens.get(index).getType().getTokenClass() == ETokenClass.COMMENT) {
			index++;
		}
		return index;
	}

	/**
	 * Expands the invocation found in the tokens: returns the expansion as
	 * {@link MacroExpansionToken}s located at the invocation, or null if the
	 * expansion grew too large.
	 */
	protected List<IToken> expandTopLevel(List<IToken> tokens, Invocation invocation) {
		producedTokens = 0;
		List<IToken> expansion;
		try {
			expansion = expandInvocation(invocation, new HashSet<>(), 0);
		} catch (ExpansionTooLargeException e) {
			return null;
		}
		IToken start = tokens.get(invocation.start);
		int endOffset = tokens.get(invocation.end - 1).getEndOffset();
		List<IToken> result = new ArrayList<>(expansion.size());
		for (IToken token : expansion) {
			result.add(new MacroExpansionToken(token.getType(), token.getText(), start, endOffset,
					invocation.definition.macroName));
		}
		return result;
	}

	/** Expands all macro invocations in the tokens (which contain no directives); hidden macros are not expanded. */
	protected List<IToken> expandAll(List<IToken> tokens, Set<String> hidden, int depth) {
		List<IToken> result = new ArrayList<>(tokens.size());
		int index = 0;
		while (index < tokens.size()) {
			Invocation invocation = matchInvocation(tokens, index, hidden);
			if (invocation == null) {
				result.add(tokens.get(index));
				index++;
			} else {
				result.addAll(expandInvocation(invocation, hidden, depth));
				index = invocation.getEnd();
			}
		}
		return result;
	}

	/** Expands an invocation: substitutes the arguments, pastes, and rescans the result. */
	private List<IToken> expandInvocation(Invocation invocation, Set<String> hidden, int depth) {
		MacroDefinition definition = invocation.definition;
		if (depth > MAX_EXPANSION_DEPTH) {
			throw new ExpansionTooLargeException();
		}
		List<IToken> body = definition.replacementList;
		List<IToken> substituted = new ArrayList<>();
		boolean pendingPaste = false;
		boolean emptyLeft = false;
		for (int i = 0; i < body.size(); i++) {
			IToken token = body.get(i);
			if (token.getType() == ETokenType.DOUBLE_HASH) {
				pendingPaste = true;
				continue;
			}
			boolean nextIsPaste = i + 1 < body.size() && body.get(i + 1).getType() == ETokenType.DOUBLE_HASH;
			List<IToken> piece;
			int parameterIndex = parameterIndex(definition, token);
			boolean isVaArgs = false;
			if (definition.isFunctionMacro && token.getType() == ETokenType.HASH && i + 1 < body.size()
					&& parameterIndex(definition, body.get(i + 1)) >= 0) {
				List<IToken> argument = argument(invocation, parameterIndex(definition, body.get(i + 1)));
				piece = List.of(stringify(token, argument));
				i++;
			} else if (parameterIndex >= 0) {
				isVaArgs = definition.isVariadic && parameterIndex == definition.parameterNames.size() - 1;
				List<IToken> argument = argument(invocation, parameterIndex);
				if (pendingPaste || nextIsPaste) {
					piece = argument;
				} else {
					Set<String> argumentHidden = hidden;
					piece = expandAll(argument, argumentHidden, depth + 1);
				}
			} else {
				piece = List.of(token);
			}
			if (pendingPaste) {
				pendingPaste = false;
				if (piece.isEmpty()) {
					if (isVaArgs && !substituted.isEmpty()
							&& substituted.get(substituted.size() - 1).getType() == ETokenType.COMMA) {
						substituted.remove(substituted.size() - 1);
					}
					continue;
				}
				boolean gnuCommaPaste = isVaArgs && !substituted.isEmpty()
						&& substituted.get(substituted.size() - 1).getType() == ETokenType.COMMA;
				if (!substituted.isEmpty() && !gnuCommaPaste && !emptyLeft) {
					IToken left = substituted.remove(substituted.size() - 1);
					substituted.add(paste(left, piece.get(0)));
					substituted.addAll(piece.subList(1, piece.size()));
					continue;
				}
			}
			emptyLeft = piece.isEmpty();
			substituted.addAll(piece);
		}
		producedTokens += substituted.size();
		if (producedTokens > MAX_EXPANSION_TOKENS) {
			throw new ExpansionTooLargeException();
		}
		Set<String> innerHidden = new HashSet<>(hidden);
		innerHidden.add(definition.macroName);
		return expandAll(substituted, innerHidden, depth + 1);
	}

	/** Returns the index of the parameter named by the token, or -1. */
	private static int parameterIndex(MacroDefinition definition, IToken token) {
		if (!definition.isFunctionMacro || !isNameToken(token)) {
			return -1;
		}
		return definition.parameterNames.indexOf(token.getText());
	}

	/** Returns the argument for the parameter (empty if missing). */
	private static List<IToken> argument(Invocation invocation, int parameterIndex) {
		if (parameterIndex < invocation.arguments.size()) {
			return invocation.arguments.get(parameterIndex);
		}
		return Collections.emptyList();
	}

	/** Creates the string literal of the {@code #} operator. */
	private static IToken stringify(IToken hash, List<IToken> argument) {
		StringBuilder text = new StringBuilder("\"");
		IToken previous = null;
		for (IToken token : argument) {
			if (previous != null && previous.getEndOffset() < token.getOffset()) {
				text.append(' ');
			}
			String tokenText = token.getText();
			if (token.getType() == ETokenType.STRING_LITERAL || token.getType() == ETokenType.CHARACTER_LITERAL) {
				tokenText = tokenText.replace("\\", "\\\\").replace("\"", "\\\"");
			}
			text.append(tokenText);
			previous = token;
		}
		text.append('"');
		return hash.newToken(ETokenType.STRING_LITERAL, hash.getOffset(), hash.getEndOffset(), text.toString(),
				hash.getOriginId());
	}

	/** Pastes two tokens ({@code ##}) into one, whose type is found by scanning the joined text. */
	private static IToken paste(IToken left, IToken right) {
		String text = left.getText() + right.getText();
		List<IToken> scanned = withoutComments(ScannerUtils.getTokens(text, left.getLanguage()));
		ETokenType type = ETokenType.IDENTIFIER;
		if (scanned.size() == 1) {
			type = scanned.get(0).getType();
		}
		return left.newToken(type, left.getOffset(), right.getEndOffset(), text, left.getOriginId());
	}

	/** Thrown when an expansion grows too large or too deep. */
	private static final class ExpansionTooLargeException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		ExpansionTooLargeException() {
			super(null, null, false, false);
		}
	}
}
