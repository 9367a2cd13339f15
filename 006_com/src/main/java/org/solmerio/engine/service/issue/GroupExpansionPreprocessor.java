package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Pre-processes the {@value #GROUP_KEYWORD} keywords in issue queries. It is
 * replaced by a list of all usernames that are members of the group.
 * 
 * The {@value #GROUP_KEYWORD} keyword can be used as the single right-hand side
 * value of an "in" or a "not in" relation, for instance
 * "field in membersof(group-name)".
 * 
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	/** Keyword used in queries for resolving group memberships. */
	private static final String GROUP_KEYWORD = "membersof";

	/** Storage system used to open the user and group indexes. */
	private final GlobalStorageSystem globalStorageSystem;

	/** The user index used to resolve user names. */
	private UserIndex userIndex;

	/** The user group index used to resolve group names. */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public GroupExpansionPreprocessor(GlobalStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	/**
	 * Returns the {@link UserGroup} for the given name or throws a
	 * {@link QueryParsingException} if there is no group with that name
	 * registered.
	 */
	private UserGroup resolveGroup(String groupName, QueryToken token) throws QueryParsingException, StorageException {
		// Indexes are opened lazily on first use and then reused for later keywords handled by
		// this instance.
		if (groupIndex == null) {
			groupIndex = (UserGroupIndex) globalStorageSystem.openGlobalIndex(UserGroupIndex.class);
		}

		// An unknown group aborts query parsing with the position of the keyword token.
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			throw new QueryParsingException("Group " + groupName + " does not exist!", token);
		}
		return group;
	}

	/**
	 * Returns a list of all user names defined by a group. This also includes
	 * the user name's e-mail address and aliases.
	 */
	private List<String> resolveUsers(UserGroup group) throws StorageException {
		if (userIndex == null) {
			userIndex = (UserIndex) globalStorageSystem.openGlobalIndex(UserIndex.class);
		}

		List<String> usernames = new ArrayList<>(group.getUserNames());
		// Assumes getValues returns one entry per requested name in the same order, with null for
		// unknown users.
		List<User> users = userIndex.getValues(usernames);
		List<String> result = new ArrayList<>();

		for (int i = 0; i < usernames.size(); i++) {
			result.add(usernames.get(i));
			// Unknown users still contribute their plain username, but no email address or
			// aliases.
			if (users.get(i) != null) {
				result.add(users.get(i).getEmailAddress());
				result.addAll(users.get(i).getAliases());
			}
		}

		return result;
	}

	/** Adds a list of <literal>, <literal>... into the token list. */
	private static void insertUsernames(List<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		// Commas separate the literals; an empty group yields "[]".
		boolean first = true;
		for (String userName : userNames) {
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	@Override
	protected String getKeyword() {
		return GROUP_KEYWORD;
	}

	/**
	 * Replaces "membersof(group)" with a bracketed list of all members' usernames, email addresses
	 * and aliases.
	 */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result,
			Set<String> encounteredValues) throws StorageException, QueryParsingException {
		String groupName = extractParameterName(tokens, index + 1);

		UserGroup group = resolveGroup(groupName, tokens.get(index));
		List<String> userNames = resolveUsers(group);
		insertUsernames(userNames, tokens.get(index).getPosition(), result);

		// 3 stands for "membersof", "(" and ")" which should not executet here
		// and must not be added to the output.
		return 3;
	}
}
