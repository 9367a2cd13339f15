package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Simple wrapper for {@link GeneratedQueryLexer}.
 *
 * The query is read from memory. Therefore an {@link IOException} is never expected to occur, and
 * {@link CCSMAssert#fail(String)} is called if it does.
 */
public class QueryLexer {

	/** Tokenizes the given query and returns a list of {@link QueryToken}s representing it. */
	public static List<QueryToken> tokenize(String query) {
		List<QueryToken> tokens = new ArrayList<>();
		GeneratedQueryLexer lexer = new GeneratedQueryLexer(new StringReader(query));
		try {
			QueryToken token;
			// A null token marks the end of input; an empty query yields an empty list.
			while ((token = lexer.yyGetNextToken()) != null) {
				tokens.add(token);
			}
		} catch (IOException e) {
			// A StringReader over an in-memory string gives no I/O failure, so this branch is
			// treated as an assertion failure.
			CCSMAssert.fail("May not happen as we work in memory!");
		}
		return tokens;
	}
}
