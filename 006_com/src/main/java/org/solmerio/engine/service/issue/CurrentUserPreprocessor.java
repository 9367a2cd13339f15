package org.solmerio.engine.service.issue;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.service.shared.data.User;

/**
 * Pre-processes the {@value #CURRENT_USER_KEYWORD} keywords in issue queries. It
 * is replaced by the current user, so as to limit a query to relevant issues of
 * the user executing it.
 * 
 * The {@value #CURRENT_USER_KEYWORD} keyword can be used as the single
 * right-hand side value of an "in" or a "not in" relation, for instance
 * "field in currentUser()".
 * 
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	/** Keyword used in queries for the current user. */
	private static final String CURRENT_USER_KEYWORD = "currentUser()";

	/** The current user. */
	private final User currentUser;

	/** Constructor. */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	/** Inserts user name related user names into the result. */
	private void insertUserNames(List<QueryToken> result, int tokenPosition) {
		// The username always comes first, so every later element can be prefixed with a comma.
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		result.add(new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(), tokenPosition));
		insertUserName(currentUser.getFullName(), result, tokenPosition);
		insertUserName(currentUser.getEmailAddress(), result, tokenPosition);
		for (String alias : currentUser.getAliases()) {
			insertUserName(alias, result, tokenPosition);
		}
		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	/** Adds a <code>, <literal></code> element into the result. */
	private static void insertUserName(String userName, List<QueryToken> result, int tokenPosition) {
		// Empty names are skipped to avoid empty literals; a null name would throw here.
		if (!userName.isEmpty()) {
			result.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			result.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
	}

	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	/**
	 * Turns "x in currentUser()" into "x in [username, full name, email, aliases...]".
	 */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) {
		// in query: "... 'in' 'currentUser()' ..."
		result.remove(result.size() - 1);
		result.add(new QueryToken(EQueryTokenType.IN, "in", tokens.get(index - 1).getPosition()));

		insertUserNames(result, tokens.get(index).getPosition());

		// Returns 0 because the keyword itself is a single token whose parentheses are part of the
		// keyword string.
		return 0;
	}

}
