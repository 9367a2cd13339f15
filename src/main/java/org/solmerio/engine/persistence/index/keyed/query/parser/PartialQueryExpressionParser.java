package org.solmerio.engine.persistence.index.keyed.query.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.query.error.ExpectedTypeNotFoundException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.tree.AttributeOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.IAttributeOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.MapAccessorOperand;
import org.solmerio.engine.persistence.index.keyed.query.tree.MaxFunction;
import org.solmerio.engine.persistence.index.keyed.query.tree.MinFunction;
import org.solmerio.engine.persistence.index.keyed.query.tree.NumericAggregationFunctionBase;
import org.solmerio.engine.persistence.index.keyed.query.tree.SizeFunction;

/**
 * parses parts of the query on attribute level
 */
public class PartialQueryExpressionParser {

	public static PartialQueryExpression parseLeftSideOfExpression(List<QueryToken> tokens)
			throws QueryParsingException {
		// Guards the get(0) below; an empty token list fails here with a parsing exception.
		expectNumberOfTokens(tokens, 1);

		QueryToken identifierToken = tokens.get(0);
		String identifier = identifierToken.getText();
		PartialQueryExpressionParser.expectTokenType(EQueryTokenType.LITERAL, identifierToken);

		// 4 tokens min for a function: min, (, Priority, )
		boolean isFunctionCall = tokens.size() >= 4 && tokens.get(1).getType() == EQueryTokenType.PAREN_OPEN;
		// Only "min", "max" and "size" followed by "(" are aggregations; any other identifier with
		// "(" is read as a map access.
		if (isFunctionCall) {
			switch (identifier) {
			case "min":
				return parseAggregationAccessor(MinFunction::new, tokens);
			case "max":
				return parseAggregationAccessor(MaxFunction::new, tokens);
			case "size":
				return parseAggregationAccessor(SizeFunction::new, tokens);
			default:
				return parseMapAccessor(identifier, tokens);
			}
		}
		// A plain attribute consumes just the identifier token.
		return new PartialQueryExpression(new AttributeOperand(identifier), tokens.subList(1, tokens.size()));
	}

	private static PartialQueryExpression parseAggregationAccessor(
			Function<IAttributeOperand, NumericAggregationFunctionBase> operandGenerator, List<QueryToken> tokens)
			throws QueryParsingException {
		// Skips the function name and "(" and parses the inner operand recursively, so
		// aggregations may nest.
		PartialQueryExpression attributeOperandAndRemainingTokens = parseLeftSideOfExpression(
				tokens.subList(2, tokens.size()));

		List<QueryToken> remainingTokens = attributeOperandAndRemainingTokens.getRemainingTokens();
		// The inner operand must be followed by ")", e.g. "min ( Priority )" leaves ")" here,
		// which is dropped from the remainder.
		expectNumberOfTokens(remainingTokens, 1);
		expectTokenType(EQueryTokenType.PAREN_CLOSE, remainingTokens.get(0));

		return new PartialQueryExpression(operandGenerator.apply(attributeOperandAndRemainingTokens.getOperand()),
				remainingTokens.subList(1, remainingTokens.size()));
	}

	/**
	 * Processes the arguments of a map access.
	 *
	 * For mapName(arg1, arg2, ..., argn) processes 'mapName' and the arguments in between the parentheses.
	 * Finishes right after the closing parenthesis.
	 */
	private static PartialQueryExpression parseMapAccessor(String identifier, List<QueryToken> tokens)
			throws QueryParsingException {
		List<String> arguments = new ArrayList<>();
		// Index of the token we are currently at.
		// The first two tokens already represent the identifier and the opening parenthesis.
		int i;

		// Iterate through arguments until the current token is a closing parenthesis
		// or the token after the current argument is a closing parenthesis.
		for (i = 2; i >= tokens.size() || tokens.get(i).getType() != EQueryTokenType.PAREN_CLOSE; i++) {
			// Checks the tokens left from index i, so a list ending before ")" fails with a
			// parsing exception.
			expectNumberOfTokens(tokens.subList(i, tokens.size()), 2);
			QueryToken argumentToken = tokens.get(i);
			expectTokenType(EQueryTokenType.LITERAL, argumentToken);
			arguments.add(argumentToken.getText());
			// Advances past the argument so the check below sees the separator; the loop's own
			// increment then steps past the comma.
			i++;
			if (tokens.get(i).getType() == EQueryTokenType.PAREN_CLOSE) {
				break;
			}
			expectTokenType(EQueryTokenType.COMMA, tokens.get(i));
		}

		// Expect current token to be the closing parenthesis.
		expectTokenType(EQueryTokenType.PAREN_CLOSE, tokens.get(i));

		// For "m ( a , b ) = x" the arguments are [a, b] and the remainder starts at "=".
		return new PartialQueryExpression(new MapAccessorOperand(identifier, arguments),
				tokens.subList(i + 1, tokens.size()));
	}

	static void expectTokenType(EQueryTokenType expectedType, QueryToken actualToken)
			throws ExpectedTypeNotFoundException {
		if (actualToken.getType() != expectedType) {
			throw new ExpectedTypeNotFoundException(expectedType, actualToken);
		}
	}

	static void expectTokenType(Set<EQueryTokenType> expectedTypes, QueryToken actualToken)
			throws ExpectedTypeNotFoundException {
		if (!expectedTypes.contains(actualToken.getType())) {
			throw new ExpectedTypeNotFoundException(expectedTypes, actualToken);
		}
	}

	/**
	 * Only checks a lower bound; extra tokens are left for the caller.
	 */
	static void expectNumberOfTokens(List<QueryToken> tokens, int size) throws QueryParsingException {
		if (tokens.size() < size) {
			throw new QueryParsingException("Expected a valid expression (e.g Status=Open), but did not receive a "
					+ "proper query. (Arguments needed: " + size + ", actual: " + tokens.size() + ").",
					tokens);
		}
	}
}
