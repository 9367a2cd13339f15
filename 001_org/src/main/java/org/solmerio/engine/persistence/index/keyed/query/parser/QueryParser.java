package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Year;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.AndQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ComparisonQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.EqualsQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.HasParentQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.InStateQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.LikeQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NoOpQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NotQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.OrQuery;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parser for the query language for {@link Keyed}s.
 * <p>
 */
public class QueryParser {
	
	private static final String START_OF_MONTH_LITERAL = "@startOfMonth";

	/** Formatter used for parsing dates in query strings. */
	public static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder()
			.appendValueReduced(ChronoField.YEAR, 2, 4, Year.now().getValue() - 50).appendPattern("-M-d").toFormatter();

	/** Parses a query string */
	public static IQuery parse(String query) throws QueryParsingException, StorageException {
		// The default chain is a single identity preprocessor, so the lexer's tokens reach the
		// parser unchanged.
		return parse(query, Collections.singletonList(IQueryPreprocessor.empty()));
	}
	
	/** Parses a query string */
	public static IQuery parse(String query, List<IQueryPreprocessor> preprocessors) throws QueryParsingException, StorageException {
		CCSMAssert.isNotNull(preprocessors, "Preprocessor may not be null!");
		List<QueryToken> tokens = QueryLexer.tokenize(query);
		// Preprocessors run in list order, and each receives the previous one's output.
		for (int i = 0; i < preprocessors.size(); i++) {
			tokens = preprocessors.get(i).preprocessQuery(tokens);
		}
		return createQuery(tokens);
	}

	/** Helper method for creating queries from tokens */
	private static IQuery createQuery(List<QueryToken> tokens) throws QueryParsingException {
		// An empty token list, such as the inside of "()", yields a NoOpQuery rather than an
		// error.
		if (tokens.isEmpty()) {
			return new NoOpQuery();
		}
		return createOrQuery(tokens);
	}

	/**
	 * Tries to create an Or query. If there is no OrOperator, an And expression is
	 * created.
	 */
	private static IQuery createOrQuery(List<QueryToken> tokens) throws QueryParsingException {
		// OR binds weaker than AND. OR chains nest to the right: a||b||c becomes Or(a, Or(b, c)).
		PartialParsingResult result = createAndQuery(tokens);
		List<QueryToken> remainingTokens = result.getRemainingTokens();

		if (remainingTokens.isEmpty()) {
			return result.getQuery();
		}

		// Anything left over that is not OR, such as a stray ")", fails here with
		// ExpectedTypeNotFoundException.
		QueryToken token = remainingTokens.get(0);
		expectTokenType(EQueryTokenType.OR, token);
		return new OrQuery(result.getQuery(),
				createOrQuery(expectNonEmpty(CollectionUtils.getRest(remainingTokens), "||")));
	}

	/**
	 * Tries to create an And query. If there is no AndOperator, an unary expression
	 * is created.
	 */
	private static PartialParsingResult createAndQuery(List<QueryToken> tokens) throws QueryParsingException {
		PartialParsingResult result = createNotQuery(tokens);
		List<QueryToken> remainingTokens = result.getRemainingTokens();

		if (!remainingTokens.isEmpty() && remainingTokens.get(0).getType() == EQueryTokenType.AND) {
			// AND chains also nest to the right. The tokens left after the last operand go back to
			// the caller.
			PartialParsingResult tailResult = createAndQuery(
					expectNonEmpty(CollectionUtils.getRest(remainingTokens), "&&"));
			return new PartialParsingResult(new AndQuery(result.getQuery(), tailResult.getQuery()),
					tailResult.getRemainingTokens());
		}

		return result;

	}

	/**
	 * Tries to create an NotQuery If there is no Not operator, an unary expression
	 * is created.
	 */
	private static PartialParsingResult createNotQuery(List<QueryToken> tokens) throws QueryParsingException {
		// NOT covers only the next expression, so NOT a=b && c=d becomes And(Not(a=b), c=d). Two
		// NOTs in a row are rejected, because createExpression does not accept a leading NOT.
		if (!tokens.isEmpty() && tokens.get(0).getType() == EQueryTokenType.NOT) {
			PartialParsingResult expression = createExpression(CollectionUtils.getRest(tokens));
			return new PartialParsingResult(new NotQuery(expression.getQuery()), expression.getRemainingTokens());
		}

		return createExpression(tokens);
	}

	/** Creates an expression, can be Paren, UnaryExpression or List expression */
	private static PartialParsingResult createExpression(List<QueryToken> tokens) throws QueryParsingException {
		// This requires a non-empty list. Keyword forms are checked first because they do not
		// follow the literal-operator-literal shape.
		QueryToken firstToken = tokens.get(0);
		EQueryTokenType firstTokenType = firstToken.getType();

		if (firstTokenType == EQueryTokenType.PAREN_OPEN) {
			return createParenthesizedQuery(tokens);
		}
		
		if (firstTokenType == EQueryTokenType.IN_STATE) {
			return createInStateQuery(tokens);
		}
		
		if (firstTokenType == EQueryTokenType.HAS_PARENT) {
			return createHasParentQuery(tokens);
		}

		// At least three tokens are required, not exactly three; any further tokens are returned
		// as remaining tokens.
		expectNumberOfTokens(tokens, 3);
		expectTokenType(EQueryTokenType.LITERAL, firstToken);
		QueryToken secondToken = tokens.get(1);
		EQueryTokenType secondTokenType = secondToken.getType();

		// The postfix form "attr NOT op value" is rewritten into the prefix NOT form.
		if (secondTokenType == EQueryTokenType.NOT) {
			return createReorderedNotQuery(tokens);
		}
		if (secondTokenType == EQueryTokenType.IN) {
			return createListExpression(tokens);
		}

		return createBasicExpression(tokens);
	}

	/**
	 * Helper method for parsing queries based on state durations.
	 * {@link InStateQuery queries in state}
	 */
	private static PartialParsingResult createInStateQuery(List<QueryToken> tokens) throws QueryParsingException {
		// The expected shape is: inState ( query ) comparator value. The parenthesis after the
		// keyword is not checked here.
		expectTokenType(EQueryTokenType.IN_STATE, tokens.get(0));
		PartialParsingResult result = createParenthesizedQuery(tokens.subList(1, tokens.size()));
		List<QueryToken> remaining = result.getRemainingTokens();
		expectNumberOfTokens(remaining, 2);
		IQuery query = null;
		QueryToken durationToken = remaining.get(1);
		// A value that parses as a date is turned into elapsed time. Any other value falls back to
		// a relative duration such as 2d.
		try {
			query = buildInStateQueryWithDateDuration(result, remaining.get(0), parseDateDuration(durationToken));

		} catch (DateTimeParseException e) {
			query = buildInStateQuery(result, remaining.get(0), parseDuration(durationToken));
		}

		// The comparator and the value are consumed; the rest goes back to the caller.
		return new PartialParsingResult(query, remaining.subList(2, remaining.size()));
	}

	/**
	 * Construct new {@link InStateQuery} for the base query and a duration
	 * calculated from the parsed date stamp duration. Possible types of comparison
	 * are: "<", "<=", ">=", ">"
	 */
	private static IQuery buildInStateQueryWithDateDuration(PartialParsingResult result, QueryToken comparatorToken,
			long duration) throws QueryParsingException {

		// The fall-through is deliberate: "<=" and ">" shift the duration by one day, then share
		// the code of "<" and ">=". The operators map the other way round than in
		// buildInStateQuery, because an earlier date gives a longer duration.
		long dayInMs = DateUtils.daysToMilliseconds(1);
		switch (comparatorToken.getType()) {
		case SMALLER_THAN_OR_EQUAL:
			duration -= dayInMs;
		case SMALLER_THAN:
			break;
		case GREATER_THAN:
			duration -= dayInMs;
		case GREATER_THAN_OR_EQUAL:
			return new AndQuery(result.getQuery(), new NotQuery(new InStateQuery(result.getQuery(), duration)));
		default:
			throw new QueryParsingException("Expected inState expression to be followed by comparison operator, but had "
					+ comparatorToken.getText() + ".", comparatorToken);
		}
		return new InStateQuery(result.getQuery(), duration);
	}

	/**
	 * Construct new {@link InStateQuery} for the base query and the passed
	 * duration, or, if the comparator is "<" or "<=", the base query combined with
	 * a wrapped NotQuery instead. For "<=" and ">" the duration is increased by
	 * one.
	 */
	private static IQuery buildInStateQuery(PartialParsingResult result, QueryToken comparatorToken, long duration)
			throws QueryParsingException {

		// The fall-through is deliberate: "<=" and ">" add one unit, then share the code of "<"
		// and ">=". Here ">" and ">=" build a plain InStateQuery, while "<" and "<=" build the
		// negated form.
		switch (comparatorToken.getType()) {
		case SMALLER_THAN_OR_EQUAL:
			duration += 1;
		case SMALLER_THAN:
			break;
		case GREATER_THAN:
			duration += 1;
		case GREATER_THAN_OR_EQUAL:
			return new InStateQuery(result.getQuery(), duration);
		default:
			throw new QueryParsingException("Expected inState expression to be followed by comparison operator, but had "
					+ comparatorToken.getText() + ".", comparatorToken);
		}

		return new AndQuery(result.getQuery(), new NotQuery(new InStateQuery(result
				.getQuery(), duration)));
	}

	
	
	/**
	 * Helper method for parsing queries based on parent terms.
	 * {@link HasParentQuery queries by parent}
	 */
	private static PartialParsingResult createHasParentQuery(List<QueryToken> tokens) throws QueryParsingException {
		// The query inside the parentheses becomes the parent condition. Tokens after the closing
		// parenthesis are left for the caller.
		expectTokenType(EQueryTokenType.HAS_PARENT, tokens.get(0));
		PartialParsingResult subResult = createParenthesizedQuery(tokens.subList(1, tokens.size()));

		return new PartialParsingResult(new HasParentQuery(subResult.getQuery()), subResult.getRemainingTokens());
	}
	
	
	/**
	 * Parses a date literal and returns the milliseconds elapsed between the start
	 * of that day and now, plus one.
	 */
	private static long parseDateDuration(QueryToken valueToken) throws QueryParsingException, DateTimeParseException {
		expectTokenType(EQueryTokenType.LITERAL, valueToken);
		// Per DATE_FORMAT, a two-digit year falls in the hundred-year window that starts 50 years
		// before the year the class was loaded. The day starts at midnight in the system time
		// zone.
		LocalDateTime parsedDate = LocalDate.parse(valueToken.getText().toLowerCase(), DATE_FORMAT).atStartOfDay();
		long timestamp = parsedDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		long now = DateUtils.getNow().toInstant().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// Example: today's date with now at 10:00 gives 36,000,000 + 1 = 36,000,001.
		return now - timestamp + 1;
	}

	/**
	 * Parses the duration of an inState query, e.g. 2d is 2 days, 1h is one hour
	 * etc.
	 */
	private static long parseDuration(QueryToken valueToken) throws QueryParsingException {
		expectTokenType(EQueryTokenType.LITERAL, valueToken);
		String text = valueToken.getText().toLowerCase();
		if (text.equalsIgnoreCase(START_OF_MONTH_LITERAL)) {
			// This reads the system clock directly, not DateUtils.getNow as parseDateDuration
			// does, and uses the system time zone.
			ZonedDateTime startOfMonth = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
			return Duration.between(startOfMonth, ZonedDateTime.now()).toMillis();
		}

		// A value without a known suffix counts in days, so "3" means three days.
		long factor = EQueryTimeSuffix.DAYS.getFactor();
		// The first suffix that matches, in declaration order, wins. A suffix that ends with
		// another suffix must therefore be declared before it.
		for (EQueryTimeSuffix suffix : EQueryTimeSuffix.values()) {
			if (text.endsWith(suffix.getSuffix())) {
				text = StringUtils.stripSuffix(text, suffix.getSuffix());
				factor = suffix.getFactor();
				break;
			}
		}

		// Text left after stripping that is not a whole number, including empty text, becomes a
		// QueryParsingException.
		try {
			return factor * Long.parseLong(text);
		} catch (NumberFormatException e) {
			throw new QueryParsingException(
					"Expected valid duration expression instead of " + valueToken.getText() + ".", valueToken);
		}
	}

	/** Converts reversed NOT expression into non-logically reversed expression */
	private static PartialParsingResult createReorderedNotQuery(List<QueryToken> tokens) throws QueryParsingException {
		// Example: a NOT = b becomes NOT a = b. All later tokens are kept, so they come back as
		// remaining tokens.
		expectNumberOfTokens(tokens, 4);
		QueryToken notOperator = tokens.get(1);
		expectTokenType(EQueryTokenType.NOT, notOperator);

		List<QueryToken> modifiedTokens = new ArrayList<>();
		modifiedTokens.add(notOperator);
		modifiedTokens.add(tokens.get(0));
		modifiedTokens.addAll(tokens.subList(2, tokens.size()));

		return createNotQuery(modifiedTokens);
	}

	/**
	 * Parses the basic queries, the field value is compared to a literal value
	 */
	private static PartialParsingResult createBasicExpression(List<QueryToken> tokens) throws QueryParsingException {
		expectNumberOfTokens(tokens, 3);
		QueryToken firstToken = tokens.get(0);
		QueryToken secondToken = tokens.get(1);
		QueryToken thirdToken = tokens.get(2);

		expectTokenType(EQueryTokenType.LITERAL, firstToken);
		expectTokenType(EQueryTokenType.LITERAL, thirdToken);

		// Only the two literals and the operator are consumed; everything from the fourth token on
		// is returned.
		IQuery textQuery = createBasicQuery(firstToken, secondToken, thirdToken);
		return new PartialParsingResult(textQuery, tokens.subList(3, tokens.size()));

	}

	/** Builds the query object for a basic expression */
	private static IQuery createBasicQuery(QueryToken leftHandSide, QueryToken operator, QueryToken rightHandSide)
			throws QueryParsingException {
		// The third constructor argument marks the inclusive operators, and the fourth marks the
		// greater-than direction.
		switch (operator.getType()) {
		case SMALLER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), true, false);
		case SMALLER_THAN:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), false, false);
		case GREATER_THAN:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), false, true);
		case GREATER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide.getText(), rightHandSide.getText(), true, true);
		case EQUALS:
			return new EqualsQuery(leftHandSide.getText(), rightHandSide.getText());
		case LIKE:
			return new LikeQuery(leftHandSide.getText(), rightHandSide.getText());
		default:
			throw new QueryParsingException(
					"Expected valid basic operator (e.g '=', '<=', '>=') but had '" + operator.getText() + "'.",
					operator);
		}
	}

	/** Parses the 'MyAttribute' 'in' ['A', 'B'] expression */
	private static PartialParsingResult createListExpression(List<QueryToken> tokens) throws QueryParsingException {
		expectNumberOfTokens(tokens, 4);
		QueryToken firstToken = tokens.get(0);
		QueryToken secondToken = tokens.get(1);
		QueryToken thirdToken = tokens.get(2);

		expectTokenType(EQueryTokenType.LITERAL, firstToken);
		expectTokenType(EQueryTokenType.IN, secondToken);
		expectTokenType(EQueryTokenType.BRACKET_OPEN, thirdToken);

		// The values end at the first "]". Nested brackets are rejected, so this is the same "]"
		// that findClosingBracketIndex finds. Empty brackets give a NoOpQuery.
		List<String> attributeValues = extractLiteralsFromList(tokens.subList(3, tokens.size()));
		IQuery query = createListQuery(firstToken, attributeValues);
		return new PartialParsingResult(query, tokens.subList(findClosingBracketIndex(tokens) + 1, tokens.size()));
	}

	/** Builds the query object for a list expression */
	private static IQuery createListQuery(QueryToken attribute, List<String> values) {
		return createAccumulatedOrQuery(
				CollectionUtils.map(values, value -> (IQuery) new EqualsQuery(attribute.getText(), value)));
	}

	/** Accumulates provided queries into one query using a single OrQueries */
	private static IQuery createAccumulatedOrQuery(List<IQuery> queries) {
		// The fold runs to the left: [a, b, c] becomes Or(Or(a, b), c). An empty list gives a
		// NoOpQuery.
		return queries.stream().reduce(OrQuery::new).orElse(new NoOpQuery());
	}

	/** Gets the list of values from the list expression */
	private static List<String> extractLiteralsFromList(List<QueryToken> tokens) throws QueryParsingException {
		List<String> attributeValues = new ArrayList<>();
		for (QueryToken token : tokens) {
			switch (token.getType()) {
			// Commas are skipped wherever they appear, so they may separate values but are not
			// required between them.
			case COMMA:
				continue;
			case LITERAL:
				attributeValues.add(token.getText());
				break;
			case BRACKET_CLOSE:
				return attributeValues;
			default:
				throw new QueryParsingException(
						"Expected literal, comma or bracket, but had '" + token.getText() + "'.", token);
			}
		}
		throw new QueryParsingException("No closing bracket found!", tokens);
	}

	/** Parses queries that are encapsulated in parenthesis. */
	private static PartialParsingResult createParenthesizedQuery(List<QueryToken> tokens) throws QueryParsingException {
		// This assumes the first token is "(" and drops it without checking. The list must contain
		// a matching ")".
		int closingParenIndex = findClosingParenIndex(tokens);
		List<QueryToken> remainingTokens = tokens.subList(closingParenIndex + 1, tokens.size());

		return new PartialParsingResult(createQuery(tokens.subList(1, closingParenIndex)), remainingTokens);
	}

	/** Returns the index where the parenthesis of the tokens is closed. */
	private static int findClosingParenIndex(List<QueryToken> tokens) throws QueryParsingException {
		// Nesting is counted so that the ")" matching the first "(" is found: in ( ( a ) ) b it is
		// at index 4.
		int nesting = 0;
		for (int i = 0; i < tokens.size(); i++) {
			switch (tokens.get(i).getType()) {
			case PAREN_OPEN:
				nesting++;
				break;
			case PAREN_CLOSE:
				nesting--;
				if (nesting == 0) {
					return i;
				}
				break;
			default:
				continue;
			}

		}
		throw new QueryParsingException("No closing parenthesis found!", tokens);
	}

	/** Returns the index where the bracket of the tokens is closed. */
	private static int findClosingBracketIndex(List<QueryToken> tokens) throws QueryParsingException {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == EQueryTokenType.BRACKET_CLOSE) {
				return i;
			}
		}
		throw new QueryParsingException("No closing bracket found!", tokens);
	}

	/** Expects the actual type of a token to match a specified type. */
	private static void expectTokenType(EQueryTokenType expectedType, QueryToken actualToken)
			throws ExpectedTypeNotFoundException {
		if (actualToken.getType() != expectedType) {
			throw new ExpectedTypeNotFoundException(expectedType, actualToken);
		}
	}

	/** Expects a specified list of tokens to be of a specified size. */
	private static void expectNumberOfTokens(List<QueryToken> tokens, int size) throws QueryParsingException {
		// This is a lower bound only; longer lists pass.
		if (tokens.size() < size) {
			throw new QueryParsingException(
					"Expected a valid expression (e.g Status=Open), but did not receive a proper query. (Arguments needed: "
							+ size + ", actual: " + tokens.size() + ").",
					tokens);
		}
	}
	
	/** Expects a specified list of tokens to be not empty. */
	private static List<QueryToken> expectNonEmpty(List<QueryToken> tokens, String operatorName) throws QueryParsingException {
		if (tokens.isEmpty()) {
			throw new QueryParsingException("Expected further tokens after " + operatorName + ".");
		}
		return tokens;
	}

}
