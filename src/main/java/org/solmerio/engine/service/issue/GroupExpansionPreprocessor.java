package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Query preprocessor for groups which rewrites <code>membersof('NAME')</code> into
 * the usernames, e-mail addresses and aliases of the users member of this group.
 */
public class GroupExpansionPreprocessor extends ReplacePreprocessorBase {

	/** The keyword used to refer to groups */
	private static final String GROUP_KEYWORD = "membersof";

	/** Storage system to resolve indices. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** User index for resolving group members. */
	private UserIndex userIndex;

	/** Group index, used for resolving group names. */
	private UserGroupIndex groupIndex;

	/** Constructor */
	public GroupExpansionPreprocessor(SchemaAwareStorageSystem globalStorageSystem) {
		this.globalStorageSystem = globalStorageSystem;
	}

	/** Returns a group with the given name using the group index. */
	private UserGroup resolveGroup(String groupName, QueryToken token) throws QueryParsingException, StorageException {
		// The index is opened lazily once and then reused for later expansions by this instance.
		if (groupIndex == null) {
			groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
		}
		UserGroup group = groupIndex.getValue(groupName);
		if (group == null) {
			throw new QueryParsingException("Group " + groupName + " does not exist!", token);
		}
		return group;
	}

	/** Returns all usernames, e-mail addresses and aliases for all group members. */
	private List<String> resolveUsers(UserGroup group) throws StorageException {
		if (userIndex == null) {
			userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
		}

		// The names are copied into a list so that a member's position matches its entry in the
		// list returned by getValues.
		List<String> usernames = new ArrayList<>(group.getUserNames());
		List<User> users = userIndex.getValues(usernames);
		List<String> result = new ArrayList<>();
		for (int i = 0; i < usernames.size(); i++) {
			result.add(usernames.get(i));
			// A group member without a user entry still contributes its username, but no e-mail
			// address or aliases.
			if (users.get(i) == null) {
				continue;
			}
			result.add(users.get(i).getEmailAddress());
			// No duplicates are removed, and an empty e-mail address would still be added as a
			// literal.
			result.addAll(users.get(i).getAliases());
		}
		return result;
	}

	/**
	 * Inserts the list of given usernames into the list of tokens.
	 */
	private static void insertUsernames(List<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		boolean first = true;
		for (String userName : userNames) {
			// Commas go only between entries. An empty group yields "[]".
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));
	}

	/** {@inheritDoc} */
	@Override
	protected String getKeyword() {
		return GROUP_KEYWORD;
	}

	/** {@inheritDoc} */
	@Override
	protected int insertReplacement(int index, List<QueryToken> tokens, List<QueryToken> result)
			throws StorageException, QueryParsingException {
		String groupName = extractParameterName(tokens, index + 1);
		UserGroup group = resolveGroup(groupName, tokens.get(index));
		List<String> userNames = resolveUsers(group);
		insertUsernames(userNames, tokens.get(index).getPosition(), result);
		// This consumes three tokens, from the keyword through the parameter, which the bracketed
		// list replaces.
		return 3;
	}

}
