package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Year;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.AndQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.AttributeOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.ComparisonQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.EqualsQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.FalseQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.HasParentQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.IAttributeOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.InStateQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.InSubQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.LikeQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NoOpQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.NotQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.OrQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.StaticOperand;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** A parser for full or partial indexing-queries. */
public class QueryParser {

	/** Date literal representing the current start of the month. */
	private static final String START_OF_MONTH_LITERAL = "@startOfMonth";

	/** Date format for inState timestamp queries. */
	public static final DateTimeFormatter DATE_FORMAT = new DateTimeFormatterBuilder()
			.appendValueReduced(ChronoField.YEAR, 2, 4, Year.now().getValue() - 50)
			.appendPattern("-M-d").toFormatter();

	/** Parse an indexing-query. */
	public static IQuery parse(String query)
			throws QueryParsingException, StorageException {
		return parse(query, Collections.emptyList());
	}

	/** Parse an indexing-query. */
	public static IQuery parse(String query,
			Collection<IQueryPreprocessor> preprocessors)
			throws QueryParsingException, StorageException {
		// Preprocessors run in the iteration order of the collection, each on the output of the
		// one before.
		CCSMAssert.isNotNull(preprocessors, "Preprocessor may not be null!");

		List<QueryToken> tokens = QueryLexer.tokenize(query);
		for (IQueryPreprocessor preprocessor : preprocessors) {
			tokens = preprocessor.preprocessQuery(tokens);
		}

		return createQuery(tokens);
	}

	/** Creates a new query by dispatching to the correct create method. */
	private static IQuery createQuery(List<QueryToken> tokens)
			throws QueryParsingException {
		// An empty query, whole or inside "()", matches in the manner of NoOpQuery and is not an
		// error.
		if (tokens.isEmpty()) {
			return new NoOpQuery();
		}

		return createOrQuery(tokens);
	}

	/** Create a new OR query based on the unparsed tokens. */
	private static IQuery createOrQuery(List<QueryToken> tokens)
			throws QueryParsingException {
		PartialParsingResult result = createAndQuery(tokens);
		List<QueryToken> remainingTokens = result.getRemainingTokens();

		if (remainingTokens.isEmpty()) {
			// end of OR query chain
			return result.getQuery();
		}

		QueryToken token = remainingTokens.get(0);
		// Anything left after an AND chain must be "||"; for example a stray ")" fails here.
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.OR, token);
		// A trailing "||" with nothing after it is rejected rather than giving an empty operand.
		return new OrQuery(result.getQuery(), createOrQuery(
				expectNonEmpty(CollectionUtils.getRest(remainingTokens), "||")));
	}

	/** Create a new AND query based on the unparsed tokens. */
	private static PartialParsingResult createAndQuery(List<QueryToken> tokens)
			throws QueryParsingException {
		PartialParsingResult result = createNotQuery(tokens);
		List<QueryToken> remainingTokens = result.getRemainingTokens();

		// Only an AND continues the chain; any other leftover token, such as "||" or ")", goes
		// back to the caller to handle.
		if (remainingTokens.isEmpty() || remainingTokens
				.get(0).getType() != EQueryTokenType.AND) {
			return result;
		}

		// The chain recurses to the right, so "a && b && c" becomes And(a, And(b, c)); tokens left
		// after the last operand go back upward.
		PartialParsingResult tailResult = createAndQuery(
				expectNonEmpty(CollectionUtils.getRest(remainingTokens), "&&"));
		return new PartialParsingResult(
				new AndQuery(result.getQuery(), tailResult.getQuery()),
				tailResult.getRemainingTokens());
	}

	/**
	 * Create a new NOT query based on the unparsed tokens if the first
	 * token is a NOT.
	 */
	private static PartialParsingResult createNotQuery(List<QueryToken> tokens)
			throws QueryParsingException {
		if (!tokens.isEmpty() && tokens
				.get(0).getType() == EQueryTokenType.NOT) {
			PartialParsingResult expression = createExpression(
					expectNonEmpty(CollectionUtils.getRest(tokens), "!"));
			return new PartialParsingResult(
					new NotQuery(expression.getQuery()),
					expression.getRemainingTokens());
		}

		return createExpression(tokens);
	}

	/** Create a new {@link PartialParsingResult} from the given tokens. */
	private static PartialParsingResult createExpression(
			List<QueryToken> tokens) throws QueryParsingException {
		// Callers make sure that the list is not empty here.
		EQueryTokenType firstTokenType = tokens.get(0).getType();
		if (firstTokenType == EQueryTokenType.PAREN_OPEN) {
			return createParenthesizedQuery(tokens);
		}

		if (firstTokenType == EQueryTokenType.IN_STATE) {
			return createInStateQuery(tokens);
		}

		if (firstTokenType == EQueryTokenType.HAS_PARENT) {
			return createHasParentQuery(tokens);
		}

		// A plain comparison needs at least the left operand, the operator and the right value.
		PartialQueryExpressionParser.expectNumberOfTokens(tokens, 3);

		PartialQueryExpression leftAttributeAndRemainingTokens = PartialQueryExpressionParser
				.parseLeftSideOfExpression(tokens);
		List<QueryToken> remainingTokens = leftAttributeAndRemainingTokens
				.getRemainingTokens();
		PartialQueryExpressionParser.expectNumberOfTokens(remainingTokens, 1);

		EQueryTokenType secondTokenType = remainingTokens.get(0).getType();
		if (secondTokenType == EQueryTokenType.NOT) {
			// A NOT after the left operand, as in "a !~ 'b'", is moved in front so that the
			// existing NOT rule parses it as "!(a ~ 'b')".
			return createReorderedNotQuery(tokens, remainingTokens);
		}

		// Both IN and LIKE_IN take either a sub query or a literal list; only LIKE_IN makes the
		// list matching lenient.
		if (EQueryTokenType.isInOperator(secondTokenType)) {
			PartialQueryExpressionParser.expectNumberOfTokens(remainingTokens,
					2);
			EQueryTokenType next = remainingTokens.get(1).getType();

			if (next == EQueryTokenType.QUERY) {
				return createInSubQueryExpression(
						leftAttributeAndRemainingTokens);
			}

			return createListExpression(leftAttributeAndRemainingTokens,
					secondTokenType == EQueryTokenType.LIKE_IN);
		}

		return createBasicExpression(leftAttributeAndRemainingTokens);
	}

	/** Create a new {@link InSubQuery}. */
	private static PartialParsingResult createInSubQueryExpression(
			PartialQueryExpression leftAttributeAndRemainingTokens)
			throws QueryParsingException {
		List<QueryToken> remaining = leftAttributeAndRemainingTokens
				.getRemainingTokens();

		PartialQueryExpressionParser.expectNumberOfTokens(remaining, 5);

		// Verify brackets around inner query
		if (remaining.get(2)
				.getType() != EQueryTokenType.PAREN_OPEN) {
			throw new QueryParsingException(
					"Expected an opening bracket before the sub query definition.",
					remaining);
		}
		// This skips the operator, the QUERY token and the opening parenthesis; the earlier check
		// of five tokens ensures that at least two tokens follow.
		remaining = remaining.subList(3, remaining.size());

		// Named sub-queries are supposed to be replaced in a preprocessing step
		if (remaining.get(0).getType() == EQueryTokenType.LITERAL
				&& remaining.get(1)
						.getType() == EQueryTokenType.PAREN_CLOSE) {
			throw new IllegalArgumentException(
					"Named sub queries are supposed to be replaced in a preprocessing step.");
		}

		// Only AND and NOT are parsed inside a sub query, so an "||" directly in it is left over
		// and then rejected as a missing closing bracket.
		PartialParsingResult subQuery = createAndQuery(remaining);
		remaining = subQuery.getRemainingTokens();

		PartialQueryExpressionParser.expectNumberOfTokens(remaining, 1);
		if (remaining.get(0)
				.getType() != EQueryTokenType.PAREN_CLOSE) {
			throw new QueryParsingException(
					"Expected a closing bracket after the sub query definition.",
					remaining);
		}

		// A sub query needs an attribute on the left; a static left operand ends as an assertion
		// failure, not as a parsing error.
		CCSMAssert.isInstanceOf(leftAttributeAndRemainingTokens.getOperand(),
				AttributeOperand.class);
		AttributeOperand lhsAttribute = (AttributeOperand) leftAttributeAndRemainingTokens
				.getOperand();
		InSubQuery query = new InSubQuery(lhsAttribute, subQuery.getQuery());
		// Only the tokens after the closing parenthesis are handed back to the caller.
		return new PartialParsingResult(query,
				remaining.subList(1, remaining.size()));
	}

	/** Create a new {@link InStateQuery}. */
	private static PartialParsingResult createInStateQuery(
			List<QueryToken> tokens) throws QueryParsingException {
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.IN_STATE,
				tokens.get(0));

		PartialParsingResult result = createParenthesizedQuery(
				tokens.subList(1, tokens.size()));
		List<QueryToken> remaining = result.getRemainingTokens();

		PartialQueryExpressionParser.expectNumberOfTokens(remaining, 2);

		QueryToken durationToken = remaining.get(1);
		IQuery query;
		try {
			// A date literal is tried first; if it fails to parse as a date it is read as a
			// duration literal, so a text valid as both is always taken as a date.
			query = buildInStateQueryWithDateDuration(result, remaining.get(0),
					parseDateDuration(durationToken));
		} catch (DateTimeParseException e) {
			query = buildInStateQuery(result, remaining.get(0),
					parseDuration(durationToken));
		}

		return new PartialParsingResult(query,
				remaining.subList(2, remaining.size()));
	}

	/**
	 * Builds an inState query for ranges of the form l op r, where l is a date
	 * literale, op an operator <,>,<= or >= and r is a timestamp (currently a
	 * date literale) interpreted as a lower bound for the life time of all
	 * elements.
	 */
	private static IQuery buildInStateQueryWithDateDuration(
			PartialParsingResult result, QueryToken comparatorToken,
			long duration) throws QueryParsingException {
		final long dayInMs = 24 * 60 * 60 * 1000;
		switch (comparatorToken.getType()) {
		// For a date, "<=" means up to the end of that day, so the age bound is lowered by one
		// day; for example 2020-3-5 at noon the next day gives roughly 36h minus 24h, about 12h.
		case SMALLER_THAN_OR_EQUAL:
			// does not adhere to the limit to avoid return values after
			// one day (since format does not represent subday in detail)
			// after the limit
			duration -= dayInMs;
			//$FALL-THROUGH$
		case SMALLER_THAN:
			// A smaller date lies further in the past, so "state before date" maps to an
			// InStateQuery with the larger age, which is the reverse of the duration case below.
			return new InStateQuery(result.getQuery(), duration);

		// ">" excludes the named day itself, so the bound is shifted by one day just as for "<=".
		case GREATER_THAN:
			// does not adhere to the limit to avoid return values before
			// one day (since format does not represent subday in detail)
			// before the limit
			duration -= dayInMs;
			//$FALL-THROUGH$
		case GREATER_THAN_OR_EQUAL:
			// The result is the base query minus those elements that were already in state for at
			// least the duration, which keeps the whole expression within the base query.
			return new AndQuery(result.getQuery(),
					new NotQuery(new InStateQuery(result.getQuery(), duration)));

		default:
			throw new QueryParsingException("Expected inState expression to "
					+ "be followed by comparison operator, but had "
					+ comparatorToken.getText() + ".", comparatorToken);
		}
	}

	/**
	 * Builds an inState query for ranges of the form l op r, where l is a
	 * number corresponding to a duration representation, op an operator
	 * <,>,<= or >= and r is a timestamp (currently a date literale or a date
	 * duration literale) interpreted as a lower bound for the life time of all
	 * elements.
	 */
	private static IQuery buildInStateQuery(PartialParsingResult result,
			QueryToken comparatorToken, long duration)
			throws QueryParsingException {
		switch (comparatorToken.getType()) {
		case SMALLER_THAN_OR_EQUAL:
			// Durations are whole milliseconds, so "<= d" is the same as "< d + 1"; the same holds
			// for "> d" being ">= d + 1".
			duration += 1;
			//$FALL-THROUGH$
		case SMALLER_THAN:
			// Elements in state for less than the duration are those of the base query that are
			// not in state for at least that long.
			return new AndQuery(result.getQuery(),
					new NotQuery(new InStateQuery(result.getQuery(), duration)));

		case GREATER_THAN:
			duration += 1;
			//$FALL-THROUGH$
		case GREATER_THAN_OR_EQUAL:
			return new InStateQuery(result.getQuery(), duration);

		default:
			throw new QueryParsingException("Expected inState expression to "
					+ "be followed by comparison operator, but had "
					+ comparatorToken.getText() + ".", comparatorToken);
		}
	}

	/** Creates a new {@link HasParentQuery}. */
	private static PartialParsingResult createHasParentQuery(
			List<QueryToken> tokens) throws QueryParsingException {
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.HAS_PARENT,
				tokens.get(0));
		PartialParsingResult subResult = createParenthesizedQuery(
				tokens.subList(1, tokens.size()));
		return new PartialParsingResult(new HasParentQuery(subResult.getQuery()),
				subResult.getRemainingTokens());
	}

	/**
	 * Parses a date and returns the duration between that
	 * and the current time.
	 */
	private static long parseDateDuration(QueryToken valueToken)
			throws QueryParsingException, DateTimeParseException {
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.LITERAL,
				valueToken);
		// The text is lowercased before parsing; for a pattern made only of digits and dashes this
		// changes nothing, and any failure comes out as a DateTimeParseException that the caller
		// treats as "not a date".
		LocalDate parsedDate = LocalDate.parse(
				valueToken.getText().toLowerCase(), DATE_FORMAT);

		long timestamp = parsedDate.atStartOfDay(DateTimeUtils.getZone())
				.toInstant().toEpochMilli();
		long now = DateTimeUtils.millisNow();
		// The extra millisecond makes the start of the parsed day itself fall inside the range; a
		// date parsed as today yields at least 1 rather than 0 at the exact start of the day.
		return now - timestamp + 1;
	}

	/**
	 * Parses a duration and returns the equivalent value in milliseconds. In
	 * contrast to date durations, these are exact, e.g. (1d = 24h). This is
	 * because date durations represents a calendar-based interval.
	 */
	private static long parseDuration(QueryToken valueToken)
			throws QueryParsingException {
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.LITERAL,
				valueToken);
		String text = valueToken.getText().toLowerCase();
		if (text.equalsIgnoreCase(START_OF_MONTH_LITERAL)) {
			// The start of the month is taken at midnight of the first day in the system default
			// zone, not the zone used for date literals. ZonedDateTime.now() is called twice, so
			// the two instants can differ by a few milliseconds.
			ZonedDateTime startOfMonth = ZonedDateTime.now()
					.truncatedTo(ChronoUnit.DAYS).withDayOfMonth(1);
			return Duration.between(startOfMonth, ZonedDateTime.now())
					.toMillis();
		}

		try {
			return StaticOperand.parseDurationLiteral(text);
		} catch (NumberFormatException e) {
			throw new QueryParsingException(
					"Expected valid duration expression instead of "
							+ valueToken.getText() + ".",
					valueToken);
		}
	}

	/**
	 * Create a new NOT query. This is used for expressions where the NOT is not
	 * the first token, e.g. "a !~ 'b'". The ordering is swapped to fit the
	 * grammar in the list of tokens. In the example above, we would put
	 * swap the tokens to [NOT, LITERAL('a'), LIKE, LITERAL('b')] so they
	 * actually adhere to "!( a ~ 'b')".
	 */
	private static PartialParsingResult createReorderedNotQuery(
			List<QueryToken> tokens, List<QueryToken> remainingTokens)
			throws QueryParsingException {
		// At least the NOT, the operator and the right value must follow the left operand.
		PartialQueryExpressionParser.expectNumberOfTokens(remainingTokens, 3);
		QueryToken notOperator = remainingTokens.get(0);
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.NOT,
				notOperator);

		List<QueryToken> modifiedTokens = new ArrayList<>();
		modifiedTokens.add(notOperator);
		// The prefix before remainingTokens is exactly the left operand, taken from the original
		// list by subtracting sizes.
		modifiedTokens
				.addAll(tokens.subList(0, tokens.size() - remainingTokens.size()));
		modifiedTokens.addAll(remainingTokens.subList(1, remainingTokens.size()));

		return createNotQuery(modifiedTokens);
	}

	/** Build a basic comparison query. */
	private static PartialParsingResult createBasicExpression(
			PartialQueryExpression leftAttributeAndRemainingTokens)
			throws QueryParsingException {
		List<QueryToken> remainingTokens = leftAttributeAndRemainingTokens
				.getRemainingTokens();

		PartialQueryExpressionParser.expectNumberOfTokens(remainingTokens, 2);

		QueryToken operatorToken = remainingTokens.get(0);
		QueryToken rightSideValueToken = remainingTokens.get(1);

		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.LITERAL,
				rightSideValueToken);
		StaticOperand rightSideValue = new StaticOperand(
				rightSideValueToken.getText());

		IQuery textQuery = createBasicQuery(
				leftAttributeAndRemainingTokens.getOperand(), operatorToken,
				rightSideValue);
		return new PartialParsingResult(textQuery,
				remainingTokens.subList(2, remainingTokens.size()));
	}

	/** Builds a basic query depending on the operator. */
	private static IQuery createBasicQuery(IAttributeOperand leftHandSide,
			QueryToken operator, StaticOperand rightHandSide)
			throws QueryParsingException {
		switch (operator.getType()) {
		case SMALLER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide, rightHandSide, true, false);
		case SMALLER_THAN:
			return new ComparisonQuery(leftHandSide, rightHandSide, false,
					false);
		case GREATER_THAN:
			return new ComparisonQuery(leftHandSide, rightHandSide, false, true);
		case GREATER_THAN_OR_EQUAL:
			return new ComparisonQuery(leftHandSide, rightHandSide, true, true);
		case EQUALS:
			return new EqualsQuery(leftHandSide, rightHandSide);
		case LIKE:
			return new LikeQuery(leftHandSide, rightHandSide);
		default:
			throw new QueryParsingException(
					"Expected valid basic operator (e.g '=', '<=', '>=') but "
							+ "had '" + operator.getText() + "'.",
					operator);
		}
	}

	/** Creates an in list expression. */
	private static PartialParsingResult createListExpression(
			PartialQueryExpression leftAttributeAndRemainingTokens,
			boolean lenient) throws QueryParsingException {
		List<QueryToken> remainingTokens = leftAttributeAndRemainingTokens
				.getRemainingTokens();
		PartialQueryExpressionParser.expectNumberOfTokens(remainingTokens, 2);

		PartialQueryExpressionParser.expectTokenType(
				Set.of(EQueryTokenType.IN, EQueryTokenType.LIKE_IN),
				remainingTokens.get(0));

		// After the in operator, the list must start with an opening bracket.
		QueryToken thirdToken = remainingTokens.get(1);
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.BRACKET_OPEN,
				thirdToken);

		// The first closing bracket ends the list, because lists do not nest.
		int closingBracketIndex = findClosingBracketIndex(remainingTokens);
		List<String> attributeValues = extractLiteralsFromList(
				remainingTokens.subList(2, closingBracketIndex));

		IQuery query = createListQuery(
				leftAttributeAndRemainingTokens.getOperand(), attributeValues,
				lenient);
		// Parsing resumes after the closing bracket.
		return new PartialParsingResult(query, remainingTokens
				.subList(closingBracketIndex + 1, remainingTokens.size()));
	}

	/**
	 * Creates an or-query out of an equals query for each of the given values.
	 * If the list is empty, `FalseQuery` is returned.
	 */
	private static IQuery createListQuery(IAttributeOperand attribute,
			List<String> values, boolean lenient) {
		return createAccumulatedOrQuery(CollectionUtils.map(values, value -> {
			return new EqualsQuery(attribute, new StaticOperand(value), lenient);
		}));
	}

	/**
	 * Given a list of `IQuery` instances that are all accumulated in a big
	 * `OrQuery` (`a OR (b OR (c OR d))`). If the list of queries is empty,
	 * return `FalseQuery`.
	 */
	private static IQuery createAccumulatedOrQuery(List<IQuery> queries) {
		// An empty list yields FalseQuery, so "x in []" matches nothing. The reduce runs from the
		// left, so [a, b, c] becomes Or(Or(a, b), c).
		return queries.stream().reduce(OrQuery::new).orElse(new FalseQuery());
	}

	/**
	 * Gets a list of tokens and returns all LITERAL types, skipping all commas.
	 */
	private static List<String> extractLiteralsFromList(
			List<QueryToken> tokens) throws QueryParsingException {
		List<String> attributeValues = new ArrayList<>();
		for (QueryToken token : tokens) {
			switch (token.getType()) {
			case COMMA:
				break;
			case LITERAL:
				attributeValues.add(token.getText());
				break;
			// Commas are only skipped, not checked, so "[a b]" and "[a,,b]" are both taken as two
			// values.
			default:
				throw new QueryParsingException(
						"Expected literal, comma, star or bracket, but had '"
								+ token.getText() + "'.",
						token);
			}
		}

		return attributeValues;
	}

	/**
	 * Create a new wrapper query with a parenthesized query as its child. It is
	 * checked that only the query that must be inside the parenthesis, is
	 * inside. This means that "(... ) && (... ) && ..." will be invalid, since
	 * the query would be "(... ) && (... )" but that should be parsed through
	 * the AND queries.
	 */
	private static PartialParsingResult createParenthesizedQuery(
			List<QueryToken> tokens) throws QueryParsingException {
		// The closing parenthesis that matches the first token is used, so "(a) && (b)" is split
		// after "(a)" and the AND is parsed by the caller.
		int closingParenIndex = findClosingParenIndex(tokens);

		List<QueryToken> remainingTokens = tokens.subList(closingParenIndex + 1,
				tokens.size());
		// "()" yields an empty inner list, and so a NoOpQuery.
		return new PartialParsingResult(
				createQuery(tokens.subList(1, closingParenIndex)),
				remainingTokens);
	}

	/** Finds the index of the parenthesis that closes the one at index 0. */
	private static int findClosingParenIndex(List<QueryToken> tokens)
			throws QueryParsingException {
		int nesting = 0;
		for (int i = 0; i < tokens.size(); i++) {
			// Index 0 is expected to be PAREN_OPEN; otherwise the count goes negative at the first
			// ")" and no match is found, which gives the error below.
			switch (tokens.get(i).getType()) {
			case PAREN_OPEN:
				nesting += 1;
				break;
			case PAREN_CLOSE:
				if (--nesting == 0) {
					return i;
				}
				break;
			default:
			}
		}

		throw new QueryParsingException("No closing parenthesis found!", tokens);
	}

	/** Finds the index of the first bracket close token in the list. */
	private static int findClosingBracketIndex(List<QueryToken> tokens)
			throws QueryParsingException {
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() == EQueryTokenType.BRACKET_CLOSE) {
				return i;
			}
		}

		throw new QueryParsingException("No closing bracket found!", tokens);
	}

	/**
	 * Throws an exception if the list of tokens is empty. This is used to check
	 * if enough tokens remain after a certain operator.
	 */
	private static List<QueryToken> expectNonEmpty(List<QueryToken> tokens,
			String operatorName) throws QueryParsingException {
		if (tokens.isEmpty()) {
			throw new QueryParsingException(
					"Expected further tokens after " + operatorName + ".");
		}

		return tokens;
	}

}
