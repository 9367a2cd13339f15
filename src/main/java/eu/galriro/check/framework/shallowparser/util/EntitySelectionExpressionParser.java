package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Locale;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Parses entity selection expressions into predicates on shallow entities.
 * Grammar: {@code expr := term ('|' term)*}, {@code term := factor ('&'
 * factor)*}, {@code factor := '!' factor | '(' expr ')' | atom}; the words
 * {@code and}, {@code or} and {@code not} may be used for the operators.
 * Atoms:
 * <ul>
 * <li>{@code all}, {@code none}</li>
 * <li>an entity type: {@code module}, {@code type}, {@code method},
 * {@code attribute}, {@code statement}, {@code meta}</li>
 * <li>{@code subtype(s)}: the subtype equals {@code s} (ignoring case)</li>
 * <li>{@code name(regex)}: the name matches the regular expression</li>
 * <li>{@code annotated(A)}: the entity has the annotation {@code A}</li>
 * <li>{@code modifier(m)}: a start token of the entity (before its name) has
 * the text {@code m}; {@code public}, {@code protected}, {@code private},
 * {@code static}, {@code final}, {@code abstract} are short for it</li>
 * <li>{@code toplevel}: the entity has no parent</li>
 * </ul>
 * Arguments may be quoted with single or double quotes.
 */
public final class EntitySelectionExpressionParser {

	/** The expression. */
	private final String expression;

	/** The position in the expression. */
	private int position;

	private EntitySelectionExpressionParser(String expression) {
		this.expression = expression;
	}

	/**
	 * Parses the expression.
	 *
	 * @throws ShallowParserException
	 *             if the expression is invalid.
	 */
	public static Predicate<ShallowEntity> parse(String expression) throws ShallowParserException {
		if (expression == null || expression.isBlank()) {
			throw new ShallowParserException("Empty entity selection expression");
		}
		EntitySelectionExpressionParser parser = new EntitySelectionExpressionParser(expression);
		Predicate<ShallowEntity> result = parser.parseOr();
		parser.skipWhitespace();
		if (parser.position < expression.length()) {
			throw parser.error("Unexpected '" + expression.charAt(parser.position) + "'");
		}
		return result;
	}

	private Predicate<ShallowEntity> parseOr() throws ShallowParserException {
		Predicate<ShallowEntity> result = parseAnd();
		while (acceptOperator("|", "or")) {
			result = result.or(parseAnd());
		}
		return result;
	}

	private Predicate<ShallowEntity> parseAnd() throws ShallowParserException {
		Predicate<ShallowEntity> result = parseFactor();
		while (acceptOperator("&", "and")) {
			result = result.and(parseFactor());
		}
		return result;
	}

	private Predicate<ShallowEntity> parseFactor() throws ShallowParserException {
		if (acceptOperator("!", "not")) {
			return parseFactor().negate();
		}
		skipWhitespace();
		if (accept('(')) {
			Predicate<ShallowEntity> result = parseOr();
			skipWhitespace();
			if (!accept(')')) {
				throw error("Missing ')'");
			}
			return result;
		}
		String word = readWord();
		if (word.isEmpty()) {
			throw error("Expected a predicate");
		}
		skipWhitespace();
		String argument = null;
		if (accept('(')) {
			argument = readArgument();
		}
		return createAtom(word.toLowerCase(Locale.ROOT), argument);
	}

	/** Creates the predicate of an atom. */
	private Predicate<ShallowEntity> createAtom(String word, String argument) throws ShallowParserException {
		if (argument != null) {
			switch (word) {
			case "subtype":
				return entity -> argument.equalsIgnoreCase(entity.getSubtype());
			case "name":
				try {
					Pattern pattern = Pattern.compile(argument);
					return entity -> entity.getName() != null && pattern.matcher(entity.getName()).matches();
				} catch (PatternSyntaxException e) {
					throw error("Invalid regular expression '" + argument + "'");
				}
			case "annotated":
				return EntitySelectionPredicates.annotated(argument);
			case "modifier":
			case "modifiers":
				return entity -> hasModifier(entity, argument);
			case "language":
				return entity -> !entity.includedTokens().isEmpty()
						&& entity.includedTokens().get(0).getLanguage().name().equalsIgnoreCase(argument);
			default:
				throw error("Unknown predicate '" + word + "(...)'");
			}
		}
		switch (word) {
		case "all":
			return entity -> true;
		case "none":
			return entity -> false;
		case "toplevel":
			return entity -> entity.getParent() == null;
		case "public":
		case "protected":
		case "private":
		case "static":
		case "final":
		case "abstract":
		case "override":
		case "default":
		case "export":
			return entity -> hasModifier(entity, word);
		case "property":
			return entity -> "property".equalsIgnoreCase(entity.getSubtype());
		case "declaration":
			return entity -> entity.getSubtype() != null && entity.getSubtype().contains("declaration");
		case "simplegetter":
			return entity -> isSimpleAccessor(entity, "(get|is)[A-Z_].*", "return");
		case "simplesetter":
			return entity -> isSimpleAccessor(entity, "set[A-Z_].*", null);
		default:
			break;
		}
		for (EShallowEntityType type : EShallowEntityType.values()) {
			if (type.name().equalsIgnoreCase(word)) {
				return entity -> entity.getType() == type;
			}
		}
		throw error("Unknown predicate '" + word + "'");
	}

	/**
	 * Returns whether the entity is a method with a name matching the pattern whose body is a single statement (starting
	 * with the given keyword, if not null).
	 */
	private static boolean isSimpleAccessor(ShallowEntity entity, String namePattern, String firstKeyword) {
		if (entity.getType() != EShallowEntityType.METHOD || entity.getName() == null
				|| !entity.getName().matches(namePattern) || entity.getChildren().size() != 1) {
			return false;
		}
		ShallowEntity statement = entity.getChildren().get(0);
		return statement.getType() == EShallowEntityType.STATEMENT && (firstKeyword == null
				|| (!statement.includedTokens().isEmpty()
						&& statement.includedTokens().get(0).getText().equals(firstKeyword)));
	}

	/** Returns whether a start token of the entity before its name has the given text. */
	private static boolean hasModifier(ShallowEntity entity, String modifier) {
		for (IToken token : entity.ownStartTokens()) {
			if (token.getText().equals(entity.getName())) {
				return false;
			}
			if (token.getText().equalsIgnoreCase(modifier)) {
				return true;
			}
		}
		return false;
	}

	/** Accepts the operator symbol or word. */
	private boolean acceptOperator(String symbol, String word) {
		skipWhitespace();
		if (expression.startsWith(symbol, position)) {
			position += symbol.length();
			// also accept doubled symbols: && and ||
			if (!symbol.equals("!") && expression.startsWith(symbol, position)) {
				position += symbol.length();
			}
			return true;
		}
		int end = position + word.length();
		if (expression.regionMatches(true, position, word, 0, word.length())
				&& (end >= expression.length() || !Character.isJavaIdentifierPart(expression.charAt(end)))) {
			position = end;
			return true;
		}
		return false;
	}

	private boolean accept(char c) {
		if (position < expression.length() && expression.charAt(position) == c) {
			position++;
			return true;
		}
		return false;
	}

	private String readWord() {
		int start = position;
		while (position < expression.length() && (Character.isJavaIdentifierPart(expression.charAt(position))
				|| expression.charAt(position) == '-')) {
			position++;
		}
		return expression.substring(start, position);
	}

	/** Reads the argument up to the closing parenthesis (quotes are removed). */
	private String readArgument() throws ShallowParserException {
		skipWhitespace();
		if (position < expression.length() && (expression.charAt(position) == '\'' || expression.charAt(position) == '"')) {
			char quote = expression.charAt(position);
			int end = expression.indexOf(quote, position + 1);
			if (end < 0) {
				throw error("Unterminated quote");
			}
			String argument = expression.substring(position + 1, end);
			position = end + 1;
			skipWhitespace();
			if (!accept(')')) {
				throw error("Missing ')'");
			}
			return argument;
		}
		int depth = 0;
		int start = position;
		while (position < expression.length()) {
			char c = expression.charAt(position);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				if (depth == 0) {
					String argument = expression.substring(start, position).strip();
					position++;
					return argument;
				}
				depth--;
			}
			position++;
		}
		throw error("Missing ')'");
	}

	private void skipWhitespace() {
		while (position < expression.length() && Character.isWhitespace(expression.charAt(position))) {
			position++;
		}
	}

	private ShallowParserException error(String message) {
		return new ShallowParserException(message + " at position " + position + " of entity selection expression '"
				+ expression + "'");
	}
}
