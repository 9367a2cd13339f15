package eu.galriro.check.framework.preprocessor.c;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The C preprocessor: records {@code #define}/{@code #undef}, evaluates
 * conditional directives ({@code #if} with integer expressions and
 * {@code defined}, {@code #ifdef}, {@code #elif}, {@code #else}, ...; undefined
 * names count as 0) and removes the code of inactive branches, expands macros,
 * and follows {@code #include}s through {@link #resolveIncludedTokens} (for
 * their macro definitions only; this base class resolves no includes, and each
 * file is included at most once per translation unit). The directive tokens
 * stay in the result; {@link #removePreprocessorTokens(List)} removes them from
 * parsed entities.
 */
public class CPreprocessor extends MacroHandlingCPreprocessorBase {

	/** Matches an include directive; group 1 is the included name. */
	public static final Pattern INCLUDE_PATTERN = Pattern
			.compile("#\\s*(?:include|include_next|import)\\s*[<\"]([^>\"]+)[>\"]");

	/** The maximal include nesting. */
	private static final int MAX_INCLUDE_DEPTH = 32;

	/** Whether conditional directives are evaluated (else all code is kept). */
	private final boolean evaluateConditionals;

	/** Whether macros are expanded (else only directives are processed). */
	private final boolean expandMacros;

	/** The uniform path of the processed file, if set. */
	private String uniformPath;

	/** The files included in the current translation unit. */
	private final Set<String> includedPaths = new HashSet<>();

	/** Constructor: evaluates conditionals and expands macros. */
	public CPreprocessor(IMacroProvider macroProvider) {
		this(macroProvider, true, true);
	}

	/** Constructor. */
	public CPreprocessor(IMacroProvider macroProvider, boolean evaluateConditionals, boolean expandMacros) {
		super(macroProvider);
		this.evaluateConditionals = evaluateConditionals;
		this.expandMacros = expandMacros;
	}

	/** Sets the uniform path used when none is given to {@link #preprocess(String, List)}. */
	public void setUniformPath(String uniformPath) {
		this.uniformPath = uniformPath;
	}

	/** Returns the uniform path set with {@link #setUniformPath(String)}. */
	public String getUniformPath() {
		return uniformPath;
	}

	@Override
	public List<IToken> preprocess(String uniformPath, List<IToken> tokens) {
		return applyReplacements(tokens, computeReplacementsForTranslationUnit(uniformPath, tokens));
	}

	/**
	 * Preprocesses the tokens of the file and returns the replacements made
	 * (sorted, not overlapping); directives that could not be processed are
	 * reported with an error message and leave their token unchanged.
	 */
	public List<PreprocessorTokenReplacement> computeReplacementsForTranslationUnit(String uniformPath,
			List<IToken> tokens) {
		String path = uniformPath == null ? this.uniformPath : uniformPath;
		includedPaths.clear();
		if (path != null) {
			includedPaths.add(path);
		}
		List<PreprocessorTokenReplacement> replacements = new ArrayList<>();
		process(tokens, path, 0, replacements);
		return replacements;
	}

	/** Applies the replacements to the tokens. */
	public static List<IToken> applyReplacements(List<IToken> tokens,
			List<PreprocessorTokenReplacement> replacements) {
		List<IToken> result = new ArrayList<>(tokens.size());
		int index = 0;
		for (PreprocessorTokenReplacement replacement : replacements) {
			if (replacement.originalTokensStartIndex < index) {
				continue;
			}
			result.addAll(tokens.subList(index, replacement.originalTokensStartIndex));
			result.addAll(replacement.replacementTokens);
			index = replacement.originalTokensEndIndex;
		}
		result.addAll(tokens.subList(index, tokens.size()));
		return result;
	}

	/**
	 * Returns the tokens of the file included by the given name from the given
	 * file, or {@link IncludedTokens#empty()} if it cannot be found (always here;
	 * subclasses look files up).
	 */
	protected IncludedTokens resolveIncludedTokens(String includingUniformPath, String includedName) {
		return IncludedTokens.empty();
	}

	/** The state of one conditional ({@code #if ... #endif}). */
	private static final class Conditional {

		/** Whether the code around the conditional is active. */
		final boolean parentActive;

		/** Whether a branch was taken already. */
		boolean taken;

		/** Whether the current branch is active. */
		boolean active;

		Conditional(boolean parentActive, boolean active) {
			this.parentActive = parentActive;
			this.active = parentActive && active;
			this.taken = this.active;
		}
	}

	/**
	 * Processes the tokens of a file. Replacements are recorded for the top-level
	 * file only (null for included files, whose directives are processed only).
	 */
	private void process(List<IToken> tokens, String path, int includeDepth,
			List<PreprocessorTokenReplacement> replacements) {
		Deque<Conditional> conditionals = new ArrayDeque<>();
		int index = 0;
		while (index < tokens.size()) {
			IToken token = tokens.get(index);
			boolean active = conditionals.isEmpty() || conditionals.peek().active;
			if (CPreprocessingUtils.isPreprocessorToken(token)) {
				String error = processDirective(token, conditionals, active, path, includeDepth);
				if (error != null && replacements != null) {
					replacements.add(new PreprocessorTokenReplacement(index, index + 1, List.of(token), error));
				}
				index++;
				continue;
			}
			if (replacements == null) {
				index++;
				continue;
			}
			if (!active) {
				int end = index;
				while (end < tokens.size() && !CPreprocessingUtils.isPreprocessorToken(tokens.get(end))) {
					end++;
				}
				replacements.add(new PreprocessorTokenReplacement(index, end, Collections.emptyList(), null));
				index = end;
				continue;
			}
			if (expandMacros) {
				Invocation invocation = matchInvocation(tokens, index, Collections.emptySet());
				if (invocation != null) {
					List<IToken> expansion = expandTopLevel(tokens, invocation);
					if (expansion == null) {
						replacements.add(new PreprocessorTokenReplacement(index, index + 1, List.of(token),
								"Expansion of macro " + token.getText() + " is too large"));
						index++;
					} else {
						replacements.add(new PreprocessorTokenReplacement(index, invocation.getEnd(), expansion, null));
						index = invocation.getEnd();
					}
					continue;
				}
			}
			index++;
		}
	}

	/** Processes a directive; returns an error message or null. */
	private String processDirective(IToken token, Deque<Conditional> conditionals, boolean active, String path,
			int includeDepth) {
		String text = token.getText();
		String name = CPreprocessingUtils.getDirectiveName(text);
		String argument = CPreprocessingUtils.getDirectiveArgument(text);
		if (evaluateConditionals && CPreprocessingUtils.CONDITIONAL_DIRECTIVES.contains(name)) {
			return processConditional(token, name, argument, conditionals, active);
		}
		if (!active) {
			return null;
		}
		switch (name) {
		case "define":
			MacroDefinition definition = parseDefine(text, token.getLanguage(), token.getOriginId());
			if (definition == null) {
				return "Invalid macro definition: " + text.strip();
			}
			macroProvider.define(definition);
			return null;
		case "undef":
			String macroName = firstWord(argument);
			if (macroName.isEmpty()) {
				return "Missing macro name in #undef";
			}
			macroProvider.undefine(macroName);
			return null;
		case "include":
		case "include_next":
		case "import":
			return processInclude(token, argument, path, includeDepth);
		default:
			return null;
		}
	}

	/** Processes a conditional directive; returns an error message or null. */
	private String processConditional(IToken token, String name, String argument, Deque<Conditional> conditionals,
			boolean active) {
		String error = null;
		switch (name) {
		case "if":
		case "ifdef":
		case "ifndef": {
			boolean value = false;
			if (active) {
				ConditionResult result = evaluate(token, name, argument);
				value = result.value;
				error = result.error;
			}
			conditionals.push(new Conditional(active, value));
			return error;
		}
		case "elif":
		case "elifdef":
		case "elifndef": {
			Conditional conditional = conditionals.peek();
			if (conditional == null) {
				return "#" + name + " without #if";
			}
			if (conditional.taken || !conditional.parentActive) {
				conditional.active = false;
			} else {
				ConditionResult result = evaluate(token, name.substring(2), argument);
				conditional.active = result.value;
				conditional.taken = result.value;
				error = result.error;
			}
			return error;
		}
		case "else": {
			Conditional conditional = conditionals.peek();
			if (conditional == null) {
				return "#else without #if";
			}
			conditional.active = conditional.parentActive && !conditional.taken;
			conditional.taken = true;
			return null;
		}
		default:
			if (conditionals.isEmpty()) {
				return "#endif without #if";
			}
			conditionals.pop();
			return null;
		}
	}

	/** The value of a condition and the error found evaluating it (or null). */
	private record ConditionResult(boolean value, String error) {
	}

	/** Evaluates the condition of an {@code if}, {@code ifdef} or {@code ifndef} directive. */
	private ConditionResult evaluate(IToken token, String kind, String argument) {
		if (kind.equals("ifdef") || kind.equals("ifndef") || kind.equals("def") || kind.equals("ndef")) {
			String macroName = firstWord(argument);
			if (macroName.isEmpty()) {
				return new ConditionResult(false, "Missing macro name in #" + kind);
			}
			boolean defined = macroProvider.isDefined(macroName);
			return new ConditionResult(kind.contains("n") ? !defined : defined, null);
		}
		List<IToken> expression = scanFragment(argument, token.getLanguage(), token.getOriginId());
		expression = expandAll(replaceDefined(expression), Collections.emptySet(), 0);
		try {
			ConditionExpressionEvaluator evaluator = new ConditionExpressionEvaluator(expression);
			return new ConditionResult(evaluator.evaluate() != 0, null);
		} catch (IllegalArgumentException e) {
			return new ConditionResult(false, "Cannot evaluate condition '" + argument + "': " + e.getMessage());
		}
	}

	/** Replaces {@code defined X} and {@code defined(X)} by 1 or 0. */
	private List<IToken> replaceDefined(List<IToken> expression) {
		List<IToken> result = new ArrayList<>(expression.size());
		for (int i = 0; i < expression.size(); i++) {
			IToken token = expression.get(i);
			if (!token.getText().equals("defined") && !token.getText().equals("__has_include")) {
				result.add(token);
				continue;
			}
			boolean isDefined = token.getText().equals("defined");
			int nameIndex = i + 1;
			boolean parenthesized = nameIndex < expression.size()
					&& expression.get(nameIndex).getType() == ETokenType.LPAREN;
			if (parenthesized) {
				nameIndex++;
			}
			if (nameIndex >= expression.size()) {
				result.add(token);
				continue;
			}
			boolean value = false;
			int end = nameIndex + 1;
			if (isDefined) {
				value = macroProvider.isDefined(expression.get(nameIndex).getText());
			}
			if (parenthesized) {
				while (end < expression.size() && expression.get(end).getType() != ETokenType.RPAREN) {
					end++;
				}
				end++;
			}
			result.add(token.newToken(ETokenType.INTEGER_LITERAL, token.getOffset(), token.getEndOffset(),
					value ? "1" : "0", token.getOriginId()));
			i = end - 1;
		}
		return result;
	}

	/** Processes an include: the included file's directives are processed for their macros. */
	private String processInclude(IToken token, String argument, String path, int includeDepth) {
		Matcher matcher = INCLUDE_PATTERN.matcher(token.getText());
		String includedName;
		if (matcher.find()) {
			includedName = matcher.group(1);
		} else {
			// computed include: #include MACRO
			List<IToken> expanded = expandAll(scanFragment(argument, token.getLanguage(), token.getOriginId()),
					Collections.emptySet(), 0);
			StringBuilder text = new StringBuilder("#include ");
			for (IToken expandedToken : expanded) {
				text.append(expandedToken.getText());
			}
			matcher = INCLUDE_PATTERN.matcher(text);
			if (!matcher.find()) {
				return "Invalid include: " + token.getText().strip();
			}
			includedName = matcher.group(1);
		}
		if (includeDepth >= MAX_INCLUDE_DEPTH) {
			return "Includes nested too deeply at " + includedName;
		}
		IncludedTokens included = resolveIncludedTokens(path, includedName);
		if (included == null || included.isEmpty() || !includedPaths.add(included.getUniformPath())) {
			return null;
		}
		process(included.getTokens(), included.getUniformPath(), includeDepth + 1, null);
		return null;
	}

	/** Returns the first identifier of the text. */
	private static String firstWord(String text) {
		int end = 0;
		while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
			end++;
		}
		return text.substring(0, end);
	}

	/**
	 * Removes the preprocessor directive tokens (and the entities consisting only
	 * of them) from the entities, which are replaced in the list by copies
	 * referring to the token list without directives.
	 */
	public static void removePreprocessorTokens(List<ShallowEntity> entities) {
		ShallowEntity.removeTokens(entities, CPreprocessingUtils::isPreprocessorToken);
	}

	/** Evaluates the integer expression of an {@code #if}; names evaluate to 0 ({@code true} to 1). */
	private static final class ConditionExpressionEvaluator {

		private final List<IToken> tokens;

		private int position;

		ConditionExpressionEvaluator(List<IToken> tokens) {
			this.tokens = tokens;
		}

		long evaluate() {
			if (tokens.isEmpty()) {
				throw new IllegalArgumentException("empty condition");
			}
			long value = conditional();
			if (position < tokens.size()) {
				throw new IllegalArgumentException("unexpected '" + tokens.get(position).getText() + "'");
			}
			return value;
		}

		private String peek() {
			return position < tokens.size() ? tokens.get(position).getText() : "";
		}

		private boolean accept(String text) {
			if (peek().equals(text)) {
				position++;
				return true;
			}
			return false;
		}

		private long conditional() {
			long condition = binary(0);
			if (accept("?")) {
				long whenTrue = conditional();
				if (!accept(":")) {
					throw new IllegalArgumentException("missing ':'");
				}
				long whenFalse = conditional();
				return condition != 0 ? whenTrue : whenFalse;
			}
			return condition;
		}

		/** The binary operators by precedence level (lowest first). */
		private static final List<List<String>> LEVELS = List.of(List.of("||"), List.of("&&"), List.of("|"),
				List.of("^"), List.of("&"), List.of("==", "!="), List.of("<", ">", "<=", ">="), List.of("<<", ">>"),
				List.of("+", "-"), List.of("*", "/", "%"));

		private long binary(int level) {
			if (level == LEVELS.size()) {
				return unary();
			}
			long left = binary(level + 1);
			while (LEVELS.get(level).contains(peek())) {
				String operator = tokens.get(position++).getText();
				long right = binary(level + 1);
				left = apply(operator, left, right);
			}
			return left;
		}

		private static long apply(String operator, long left, long right) {
			switch (operator) {
			case "||":
				return left != 0 || right != 0 ? 1 : 0;
			case "&&":
				return left != 0 && right != 0 ? 1 : 0;
			case "|":
				return left | right;
			case "^":
				return left ^ right;
			case "&":
				return left & right;
			case "==":
				return left == right ? 1 : 0;
			case "!=":
				return left != right ? 1 : 0;
			case "<":
				return left < right ? 1 : 0;
			case ">":
				return left > right ? 1 : 0;
			case "<=":
				return left <= right ? 1 : 0;
			case ">=":
				return left >= right ? 1 : 0;
			case "<<":
				return left << right;
			case ">>":
				return left >> right;
			case "+":
				return left + right;
			case "-":
				return left - right;
			case "*":
				return left * right;
			default:
				if (right == 0) {
					throw new IllegalArgumentException("division by zero");
				}
				return operator.equals("/") ? left / right : left % right;
			}
		}

		private long unary() {
			if (accept("!")) {
				return unary() == 0 ? 1 : 0;
			}
			if (accept("~")) {
				return ~unary();
			}
			if (accept("-")) {
				return -unary();
			}
			if (accept("+")) {
				return unary();
			}
			if (accept("(")) {
				long value = conditional();
				if (!accept(")")) {
					throw new IllegalArgumentException("missing ')'");
				}
				return value;
			}
			if (position >= tokens.size()) {
				throw new IllegalArgumentException("unexpected end");
			}
			IToken token = tokens.get(position++);
			if (token.getType() == ETokenType.INTEGER_LITERAL || token.getType() == ETokenType.FLOATING_POINT_LITERAL) {
				return parseInteger(token.getText());
			}
			if (token.getType() == ETokenType.CHARACTER_LITERAL) {
				return parseCharacter(token.getText());
			}
			if (token.getText().equals("true")) {
				return 1;
			}
			if (isNameToken(token)) {
				// an undefined name; a function-like use (e.g. __has_feature(x)) counts as 0 as well
				if (accept("(")) {
					int depth = 1;
					while (position < tokens.size() && depth > 0) {
						String text = tokens.get(position++).getText();
						if (text.equals("(")) {
							depth++;
						} else if (text.equals(")")) {
							depth--;
						}
					}
				}
				return 0;
			}
			throw new IllegalArgumentException("unexpected '" + token.getText() + "'");
		}

		private static long parseInteger(String text) {
			String digits = text.replace("'", "").replaceAll("[uUlL]+$", "");
			try {
				if (digits.startsWith("0x") || digits.startsWith("0X")) {
					return Long.parseUnsignedLong(digits.substring(2), 16);
				}
				if (digits.startsWith("0b") || digits.startsWith("0B")) {
					return Long.parseUnsignedLong(digits.substring(2), 2);
				}
				if (digits.length() > 1 && digits.startsWith("0")) {
					return Long.parseUnsignedLong(digits.substring(1), 8);
				}
				return Long.parseUnsignedLong(digits);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("invalid number " + text);
			}
		}

		private static long parseCharacter(String text) {
			int quote = text.indexOf('\'');
			String content = text.substring(quote + 1, Math.max(quote + 1, text.length() - 1));
			if (content.isEmpty()) {
				return 0;
			}
			if (content.charAt(0) != '\\' || content.length() < 2) {
				return content.charAt(0);
			}
			switch (content.charAt(1)) {
			case 'n':
				return '\n';
			case 't':
				return '\t';
			case 'r':
				return '\r';
			case '0':
				return 0;
			default:
				return content.charAt(1);
			}
		}
	}

	/** Returns whether the language is one of the C preprocessor languages. */
	public static boolean isCPreprocessorLanguage(ELanguage language) {
		return CPreprocessingUtils.C_PREPROCESSOR_LANGUAGES.contains(language);
	}

	/** Returns whether the token is a comment. */
	static boolean isComment(IToken token) {
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}
}
