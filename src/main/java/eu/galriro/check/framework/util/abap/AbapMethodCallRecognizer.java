package eu.galriro.check.framework.util.abap;

import eu.galriro.check.framework.core.util.CheckUtils;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Recognizes calls in ABAP statements: functional method calls (<code>[x =] [obj-&gt;|cls=&gt;]m( ... ).</code>),
 * <code>CALL METHOD</code>, <code>CALL FUNCTION 'NAME'</code> and <code>PERFORM form</code>. Calls of
 * dynamically named targets are not recognized.
 * <p>
 * The actual parameters are given by section (exporting: passed to the called code; importing:
 * returned from it; changing and tables: both) and keyed by the formal parameter name in lower case.
 * Actuals passed without a formal name (the single argument of <code>m( x )</code> and the
 * parameters of <code>PERFORM</code>) are keyed by their position among all actuals of the call (1,
 * 2, ...), which is the position of the formal parameter they are passed to. The
 * actuals are the texts of their tokens, separated by spaces (e.g. <code>DATA ( lv_x )</code>).
 */
public final class AbapMethodCallRecognizer {

	/** The sections of the parameters of calls (lower case). */
	private static final Set<String> SECTION_KEYWORDS = Set.of("exporting", "importing", "changing", "receiving",
			"tables", "exceptions", "using");

	/** Constructor expressions, which look like calls but are none (lower case). */
	private static final Set<String> CONSTRUCTOR_OPERATORS = Set.of("new", "value", "conv", "cast", "ref", "exact",
			"corresponding", "cond", "switch", "reduce", "filter");

	/** Operators between the qualifier and the method name. */
	private static final Set<ETokenType> QUALIFIER_OPERATORS = Set.of(ETokenType.ARROW, ETokenType.EQGT);

	/** Not instantiable. */
	private AbapMethodCallRecognizer() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the call of the statement (with or without its final period), if it is one. */
	public static Optional<MethodCallInfo> parse(List<IToken> tokens) {
		List<IToken> statement = tokens;
		if (!statement.isEmpty() && statement.get(statement.size() - 1).getType() == ETokenType.DOT) {
			statement = statement.subList(0, statement.size() - 1);
		}
		if (statement.isEmpty() || TokenStreamUtils.findFirstTopLevel(statement, 0, ETokenType.COLON,
				List.of(ETokenType.LPAREN), List.of(ETokenType.RPAREN)) >= 0) {
			// no chained statements
			return Optional.empty();
		}
		String first = lowerText(statement.get(0));
		if (first.equals("call") && statement.size() > 2) {
			String second = lowerText(statement.get(1));
			if (second.equals("function")) {
				return parseFunctionCall(statement);
			}
			if (second.equals("method")) {
				return parseCallMethod(statement);
			}
			return Optional.empty();
		}
		if (first.equals("perform")) {
			return parsePerform(statement);
		}
		return parseFunctionalCall(statement);
	}

	/**
	 * Returns the call of the method with the given name with the given parameter list (the tokens
	 * between the parentheses of a functional call, optionally with the parentheses).
	 */
	public static Optional<MethodCallInfo> parseParameterList(List<IToken> parameterListTokens, String methodName) {
		List<IToken> parameters = parameterListTokens;
		if (parameters.size() >= 2 && parameters.get(0).getType() == ETokenType.LPAREN
				&& parameters.get(parameters.size() - 1).getType() == ETokenType.RPAREN) {
			parameters = parameters.subList(1, parameters.size() - 1);
		}
		MethodCallInfo info = new MethodCallInfo(methodName, "", false, false);
		parseParameterTokens(parameters, info);
		return Optional.of(info);
	}

	/** Parses <code>CALL FUNCTION 'NAME' [DESTINATION d] [EXPORTING ...] ...</code>. */
	private static Optional<MethodCallInfo> parseFunctionCall(List<IToken> statement) {
		String name = CheckUtils.getUnquotedTextForCharacterLiteral(statement.get(2));
		if (name == null || statement.get(2).getType().getTokenClass() != ETokenType.ETokenClass.LITERAL) {
			return Optional.empty();
		}
		MethodCallInfo info = new MethodCallInfo(name, "", true, false);
		parseSections(statement, 3, "", info);
		return Optional.of(info);
	}

	/** Parses <code>CALL METHOD target [EXPORTING ...] ...</code> and <code>CALL METHOD target( ... )</code>. */
	private static Optional<MethodCallInfo> parseCallMethod(List<IToken> statement) {
		Optional<Target> target = parseTarget(statement, 2);
		if (target.isEmpty()) {
			return Optional.empty();
		}
		MethodCallInfo info = target.get().createInfo(null);
		int end = target.get().end;
		if (isCallParenthesis(statement, end)) {
			int close = TokenStreamUtils.findMatchingClosingToken(statement, end + 1, ETokenType.LPAREN,
					ETokenType.RPAREN);
			if (close < 0) {
				return Optional.empty();
			}
			parseParameterTokens(statement.subList(end + 1, close), info);
		} else {
			parseSections(statement, end, "", info);
		}
		return Optional.of(info);
	}

	/** Parses <code>PERFORM form [IN PROGRAM p] [IF FOUND] [TABLES ...] [USING ...] [CHANGING ...]</code>. */
	private static Optional<MethodCallInfo> parsePerform(List<IToken> statement) {
		if (statement.size() < 2 || !AbapLanguageFeatureParser.isPossiblyIdentifier(statement.get(1))) {
			return Optional.empty();
		}
		String program = "";
		int index = 2;
		if (index + 2 < statement.size() && statement.get(index).getType() == ETokenType.LPAREN
				&& statement.get(index + 2).getType() == ETokenType.RPAREN) {
			// old form: PERFORM form(program)
			program = statement.get(index + 1).getText();
			index += 3;
		}
		MethodCallInfo info = new MethodCallInfo(statement.get(1).getText(), program, false, true);
		String section = "";
		int position = 0;
		for (; index < statement.size(); index++) {
			IToken token = statement.get(index);
			String word = lowerText(token);
			if (word.equals("in") && index + 2 < statement.size() && lowerText(statement.get(index + 1)).equals("program")) {
				info.methodContainerName = statement.get(index + 2).getText();
				index += 2;
			} else if (word.equals("if") && index + 1 < statement.size()
					&& lowerText(statement.get(index + 1)).equals("found")) {
				index++;
			} else if (SECTION_KEYWORDS.contains(word)) {
				section = word;
			} else if (!section.isEmpty()) {
				int end = findPerformActualEnd(statement, index);
				position++;
				info.addParameter(section, String.valueOf(position),
						TokenStreamTextUtils.concatTokenTexts(statement.subList(index, end), " "));
				index = end - 1;
			}
		}
		return Optional.of(info);
	}

	/**
	 * Returns the end (exclusive) of the actual of a <code>PERFORM</code> starting at the index: tokens
	 * without space between them and tokens within brackets or parentheses belong to the same actual.
	 */
	private static int findPerformActualEnd(List<IToken> tokens, int start) {
		int depth = 0;
		int i = start;
		while (i < tokens.size()) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
			}
			i++;
			if (depth <= 0 && (i >= tokens.size() || tokens.get(i).getOffset() != tokens.get(i - 1).getEndOffset())) {
				return i;
			}
		}
		return i;
	}

	/** Parses a functional call <code>[x =] target( ... )</code> that forms the whole statement. */
	private static Optional<MethodCallInfo> parseFunctionalCall(List<IToken> statement) {
		String assignee = null;
		int start = 0;
		if (statement.size() > 2 && statement.get(1).getType() == ETokenType.EQ
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(statement.get(0))) {
			assignee = lowerText(statement.get(0));
			start = 2;
		} else if (statement.size() > 5 && Set.of("data", "final").contains(lowerText(statement.get(0)))
				&& statement.get(1).getType() == ETokenType.LPAREN && statement.get(3).getType() == ETokenType.RPAREN
				&& statement.get(4).getType() == ETokenType.EQ) {
			assignee = lowerText(statement.get(2));
			start = 5;
		}
		if (CONSTRUCTOR_OPERATORS.contains(lowerText(statement.get(start)))) {
			return Optional.empty();
		}
		Optional<Target> target = parseTarget(statement, start);
		if (target.isEmpty()) {
			return Optional.empty();
		}
		int open = target.get().end;
		if (!isCallParenthesis(statement, open)) {
			return Optional.empty();
		}
		int close = TokenStreamUtils.findMatchingClosingToken(statement, open + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (close != statement.size() - 1) {
			return Optional.empty();
		}
		MethodCallInfo info = target.get().createInfo(assignee);
		parseParameterTokens(statement.subList(open + 1, close), info);
		return Optional.of(info);
	}

	/**
	 * Parses the called target starting at the index: <code>[qualifier (-&gt;|=&gt;)]* name[~name]</code>.
	 * Returns empty for dynamic targets.
	 */
	private static Optional<Target> parseTarget(List<IToken> tokens, int start) {
		if (start >= tokens.size() || !AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(start))) {
			return Optional.empty();
		}
		int nameIndex = start;
		int index = start + 1;
		boolean staticCall = false;
		while (index + 1 < tokens.size() && QUALIFIER_OPERATORS.contains(tokens.get(index).getType())
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(index + 1))) {
			staticCall = tokens.get(index).getType() == ETokenType.EQGT;
			nameIndex = index + 1;
			index += 2;
		}
		if (index < tokens.size() && QUALIFIER_OPERATORS.contains(tokens.get(index).getType())) {
			// dynamic method name, e.g. obj->(name)
			return Optional.empty();
		}
		String name = tokens.get(nameIndex).getText();
		if (index + 1 < tokens.size() && tokens.get(index).getType() == ETokenType.TILDE
				&& AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(index + 1))) {
			name = name + "~" + tokens.get(index + 1).getText();
			index += 2;
		}
		String container = "";
		if (nameIndex > start) {
			container = TokenStreamTextUtils.concatTokenTexts(tokens.subList(start, nameIndex - 1), "");
		}
		return Optional.of(new Target(name, container, staticCall, index));
	}

	/**
	 * Returns whether the token at the index opens the parameter list of a call: a parenthesis that
	 * directly follows the name (a parenthesis after a space encloses a dynamic name, as in
	 * <code>SUBMIT (name)</code>).
	 */
	private static boolean isCallParenthesis(List<IToken> tokens, int index) {
		return index > 0 && index < tokens.size() && tokens.get(index).getType() == ETokenType.LPAREN
				&& tokens.get(index).getOffset() == tokens.get(index - 1).getEndOffset();
	}

	/**
	 * Parses the tokens between the parentheses of a functional call: sections, named parameters
	 * (which are exporting ones) or a single unnamed actual.
	 */
	private static void parseParameterTokens(List<IToken> parameters, MethodCallInfo info) {
		if (parameters.isEmpty()) {
			return;
		}
		if (SECTION_KEYWORDS.contains(lowerText(parameters.get(0)))
				|| (parameters.size() > 1 && parameters.get(1).getType() == ETokenType.EQ)) {
			parseSections(parameters, 0, "exporting", info);
		} else {
			info.addParameter("exporting", "1", TokenStreamTextUtils.concatTokenTexts(parameters, " "));
		}
	}

	/**
	 * Parses named parameters (<code>formal = actual</code>) in sections, starting at the index with
	 * the given section. Tokens outside of sections (e.g. <code>DESTINATION d</code>) are skipped.
	 */
	private static void parseSections(List<IToken> tokens, int start, String initialSection, MethodCallInfo info) {
		String section = initialSection;
		int index = start;
		while (index < tokens.size()) {
			if (startsParameter(tokens, index)) {
				int valueEnd = findValueEnd(tokens, index + 2);
				info.addParameter(section, lowerText(tokens.get(index)),
						TokenStreamTextUtils.concatTokenTexts(tokens.subList(index + 2, valueEnd), " "));
				index = valueEnd;
			} else {
				if (SECTION_KEYWORDS.contains(lowerText(tokens.get(index)))) {
					section = lowerText(tokens.get(index));
				}
				index++;
			}
		}
	}

	/** Returns whether a named parameter (<code>formal =</code>) starts at the index. */
	private static boolean startsParameter(List<IToken> tokens, int index) {
		return index + 1 < tokens.size() && AbapLanguageFeatureParser.isPossiblyIdentifier(tokens.get(index))
				&& tokens.get(index + 1).getType() == ETokenType.EQ;
	}

	/** Returns the end (exclusive) of the actual parameter starting at the index. */
	private static int findValueEnd(List<IToken> tokens, int start) {
		int depth = 0;
		for (int i = start; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (depth == 0 && i > start && (startsParameter(tokens, i) || SECTION_KEYWORDS.contains(lowerText(tokens.get(i))))) {
				return i;
			}
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK) {
				depth--;
			}
		}
		return tokens.size();
	}

	/** Returns the text of the token in lower case. */
	private static String lowerText(IToken token) {
		return token.getText().toLowerCase(Locale.ROOT);
	}

	/** A called target. */
	private static final class Target {

		/** The name of the method. */
		private final String name;

		/** The qualifier (class or object), or empty. */
		private final String container;

		/** Whether the call is static (<code>=&gt;</code>). */
		private final boolean staticCall;

		/** The index after the target. */
		private final int end;

		/** Constructor. */
		private Target(String name, String container, boolean staticCall, int end) {
			this.name = name;
			this.container = container;
			this.staticCall = staticCall;
			this.end = end;
		}

		/** Creates the information of a method call of this target. */
		private MethodCallInfo createInfo(String assignee) {
			MethodCallInfo info = new MethodCallInfo(name, container, staticCall, false);
			info.assignee = assignee;
			return info;
		}
	}

	/** A recognized call. */
	public static class MethodCallInfo {

		/** The name of the called method, function or form as written (without quotes). */
		private final String methodName;

		/** The class (static calls), object (instance calls) or program (forms) of the call, or empty. */
		private String methodContainerName;

		/** Whether the call is a static method call or a function call. */
		private final boolean staticCall;

		/** Whether the call is a <code>PERFORM</code>. */
		private final boolean formCall;

		/** The variable (lower case) that receives the returned value, or null. */
		private String assignee;

		/** The formal parameter (lower case) of the receiving section, or null. */
		private String receivingParameterName;

		/** The actuals passed to the called code, by formal parameter. */
		private final Map<String, String> exportingParameters = new LinkedHashMap<>();

		/** The actuals that receive values from the called code, by formal parameter. */
		private final Map<String, String> importingParameters = new LinkedHashMap<>();

		/** The actuals passed to and changed by the called code (changing and tables), by formal parameter. */
		private final Map<String, String> changingParameters = new LinkedHashMap<>();

		/** The actuals of all sections that are passed with a formal name, by formal parameter. */
		private final Map<String, String> namedParameters = new LinkedHashMap<>();

		/** Constructor. */
		private MethodCallInfo(String methodName, String methodContainerName, boolean staticCall, boolean formCall) {
			this.methodName = methodName;
			this.methodContainerName = methodContainerName;
			this.staticCall = staticCall;
			this.formCall = formCall;
		}

		/** Adds an actual parameter of the given section. */
		private void addParameter(String section, String formal, String actual) {
			switch (section) {
			case "importing":
				importingParameters.put(formal, actual);
				break;
			case "changing":
			case "tables":
				changingParameters.put(formal, actual);
				break;
			case "receiving":
				receivingParameterName = formal;
				if (assignee == null) {
					assignee = actual.toLowerCase(Locale.ROOT);
				}
				break;
			case "exceptions":
				return;
			default:
				exportingParameters.put(formal, actual);
				break;
			}
			if (!Character.isDigit(formal.charAt(0))) {
				namedParameters.put(formal, actual);
			}
		}

		/** Returns the name of the called method, function or form as written (without quotes). */
		public String getMethodName() {
			return methodName;
		}

		/**
		 * Returns the class (static calls), object (instance calls) or program (forms) of the call as
		 * written, or an empty string if the call names none.
		 */
		public String getMethodContainerName() {
			return methodContainerName;
		}

		/** Returns whether the call is a static method call (<code>=&gt;</code>) or a function call. */
		public boolean isStaticCall() {
			return staticCall;
		}

		/** Returns whether the call is a <code>PERFORM</code>. */
		public boolean isFormCall() {
			return formCall;
		}

		/**
		 * Returns the variable (lower case) that receives the returned value (the left side of the
		 * assignment or the receiving actual), or null.
		 */
		public String getAssignee() {
			return assignee;
		}

		/** Returns the formal parameter (lower case) of the receiving section, or null. */
		public String getReceivingParameterName() {
			return receivingParameterName;
		}

		/** Returns the actuals passed to the called code, by formal parameter. */
		public UnmodifiableMap<String, String> getExportingParameters() {
			return CollectionUtils.asUnmodifiable(exportingParameters);
		}

		/** Returns the actuals that receive values from the called code, by formal parameter. */
		public UnmodifiableMap<String, String> getImportingParameters() {
			return CollectionUtils.asUnmodifiable(importingParameters);
		}

		/** Returns the actuals passed to and changed by the called code, by formal parameter. */
		public UnmodifiableMap<String, String> getChangingParameters() {
			return CollectionUtils.asUnmodifiable(changingParameters);
		}

		/** Returns the actuals of all sections that are passed with a formal name, by formal parameter. */
		public UnmodifiableMap<String, String> getNamedParameters() {
			return CollectionUtils.asUnmodifiable(namedParameters);
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return methodContainerName + "." + methodName + " exporting " + exportingParameters + " importing "
					+ importingParameters + " changing " + changingParameters;
		}
	}
}
