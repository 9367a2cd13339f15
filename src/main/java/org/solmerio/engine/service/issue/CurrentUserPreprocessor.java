package org.solmerio.engine.service.issue;

import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.service.shared.data.User;

/**
 * Query preprocessor for currentUser queries, which rewrites <code>CURRENT_USER_KEYWORD</code>
 * to an <code>in</code> list of the current user's username, full name, e-mail address and aliases.
 */
public class CurrentUserPreprocessor extends ReplacePreprocessorBase {

	/** The keyword used to refer to the current user. */
	private static final String CURRENT_USER_KEYWORD = "currentUser()";

	/** Stores the current user. */
	private final User currentUser;

	/** Constructor */
	public CurrentUserPreprocessor(User currentUser) {
		this.currentUser = currentUser;
	}

	/**
	 * Inserts the current user's username, full name, e-mail address and
	 * aliases as a bracketed list into the list of tokens.
	 */
	private void insertUserNames(List<QueryToken> result, int tokenPosition) {
		result.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		// The username is always included and is added as is, while the other names are added
		// wrapped in single quotes.
		result.add(new QueryToken(EQueryTokenType.LITERAL, currentUser.getUsername(), tokenPosition));
		insertUserName(currentUser.getFullName(), result, tokenPosition);
		insertUserName(currentUser.getEmailAddress(), result, tokenPosition);
		List<String> userAliases = currentUser.getAliases();
		for (String alias : userAliases) {
			insertUserName(alias, result, tokenPosition);
		}
		result.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	/**
	 * Appends the username to the given list if it is not empty.
	 *
	 * @param userName The username to append
	 * @param result The list to append the userName to
	 * @param tokenPosition The position of the token in the query
	 */
	private static void insertUserName(String userName, List<QueryToken> result, int tokenPosition) {
		// Empty full names or e-mail addresses are skipped. This prevents a quoted empty literal
		// from matching unrelated empty fields.
		if (userName.isEmpty()) {
			return;
		}
		result.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
		result.add(new QueryToken(EQueryTokenType.LITERAL, "'" + userName + "'", tokenPosition));
	}

	/** {@inheritDoc} */
	@Override
	protected String getKeyword() {
		return CURRENT_USER_KEYWORD;
	}

	/** {@inheritDoc} */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result) {
		// This drops the token that precedes the keyword in the result and replaces it with "in",
		// which turns e.g. "assignee = currentUser()" into "assignee in [...]".
		result.remove(result.size() - 1);
		result.add(new QueryToken(EQueryTokenType.IN, "in", tokens.get(index - 1).getPosition()));
		insertUserNames(result, tokens.get(index).getPosition());
		// Returning zero means no tokens beyond the keyword are reported as consumed.
		return 0;
	}

}
