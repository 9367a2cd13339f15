package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Checks for the syntactic occurrence of database operations inside the macro entity.
 */
@Check(
		name = "No database operation in macro",
		description = "A macro should not contain database operations.",
		groupName = "Bad practice",
		languages = { ELanguage.ABAP },
		parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE, ECheckParameter.TYPE_RESOLUTION })
public class NoDbOperationInMacroCheck extends EntityCheckBase {

	/** General finding message. */
	private static final String GENERAL_MESSAGE = "A macro should not contain database operations";

	/** {@link String#format(String, Object...)} Format string, where an instance of {@link String} has to be specified. */
	private static final String FINDING_MESSAGE_OBJECT_SERVICES = GENERAL_MESSAGE
			+ " but found string '%s' indicating a database operation using Object Services.";

	/** {@link String#format(String, Object...)} Format string, where a {@link String} containing the identified SQL statement has to be supplied. */
	private static final String FINDING_MESSAGE_NATIVE_SQL_STATEMENT = GENERAL_MESSAGE + " but found Native SQL statement '%s'.";

	/** {@link String#format(String, Object...)} Format string, where a {@link String} containing the identified Native SQL class has to be supplied. */
	private static final String FINDING_MESSAGE_NATIVE_SQL_CLASS = GENERAL_MESSAGE + " but found Native SQL class '%s'.";

	/** {@link String#format(String, Object...)} Format string, where a {@link String} containing the identified Open SQL statement has to be supplied. */
	private static final String FINDING_MESSAGE_OPEN_SQL_STATEMENT = GENERAL_MESSAGE + " but found Open SQL statement '%s'.";

	/** Regex token for persistent service. */
	private static final String REGEX_PERSISTENCE_SERVICE_1 = "(create|get|delete)_persistent";

	/** Regex token for persistent service. */
	private static final String REGEX_PERSISTENCE_SERVICE_2 = "(create|get)_transient";

	/** Regex token for transaction service. */
	private static final String REGEX_TRANSACTION_SERVICE_1 = "get_transaction_manager";

	/** Regex token for transaction service. */
	private static final String REGEX_TRANSACTION_SERVICE_2 = "(create|get_current|get_top)_transaction";

	/** Regex token for query service. */
	private static final String REGEX_QUERY_SERVICE_1 = "get_query_manager";

	/** Regex token for query service. */
	private static final String REGEX_QUERY_SERVICE_2 = "create_query";

	/** Regex token for query service. */
	private static final String REGEX_QUERY_SERVICE_3 = "get_expr_factory";

	/** Regex token for query service. */
	private static final String REGEX_QUERY_SERVICE_4 = "set_(filter|parameters|ordering)_expr";

	/** Regex token for query service. */
	private static final String REGEX_QUERY_SERVICE_5 = "create_(operator|like|isnull|ref|and|not|or|parameters|ordering)_expr";

	/**
	 * The {@link Pattern}. This searches for occurrences of Object Service methods.
	 */
	private static final Pattern PATTERN_OBJECT_SERVICE_USE = Pattern.compile(REGEX_PERSISTENCE_SERVICE_1 + "|" + REGEX_PERSISTENCE_SERVICE_2 + "|"
			+ REGEX_QUERY_SERVICE_1 + "|" + REGEX_QUERY_SERVICE_2 + "|" + REGEX_QUERY_SERVICE_3 + "|" + REGEX_QUERY_SERVICE_4 + "|" + REGEX_QUERY_SERVICE_5
			+ "|" + REGEX_TRANSACTION_SERVICE_1 + "|" + REGEX_TRANSACTION_SERVICE_2, Pattern.CASE_INSENSITIVE);

	/** The {@link Pattern}. This searches for classes beginning with CL_SQL or CX_SQL. */
	private static final Pattern PATTERN_NATIVE_SQL_CLASSES = Pattern.compile("^C[LX]_SQL_.*", Pattern.CASE_INSENSITIVE);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//META[subtype('macro')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Macros that AbapCheckUtils flags as ignored for database checks produce no finding at
		// all. The decision uses the filtered syntax tree and the uniform path.
		if (AbapCheckUtils.isIgnoredForDatabaseChecks(entity, context.getAbstractSyntaxTree(ECodeViewOption.FILTERED), context.getUniformPath())) {
			return;
		}
		// The checks below scan only the macro's own start tokens. If the macro had children,
		// their tokens would go unchecked, so this assumption must hold.
		CCSMAssert.isFalse(entity.hasChildren(), "Assumption 'Macro entity has no children' is violated.");
		List<IToken> tokens = entity.ownStartTokens();
		// Splitting on DOT gives one token list per macro statement. Sequence searches therefore
		// never span two statements, and position 0 is each statement's first token.
		List<List<IToken>> tokenLists = TokenStreamUtils.split(tokens, ETokenType.DOT);

		// The three families run independently, so one statement can produce several findings.
		checkForOpenSqlOperations(tokenLists, entity);
		checkForNativeSQLOperation(tokenLists);
		checkForObjectServiceOperation(tokenLists);
	}

	/** Checks if the given macro contains a database operation via an object service method and creates a finding if it is. */
	private void checkForObjectServiceOperation(List<List<IToken>> macroStatements) throws CheckException {
		for (List<IToken> currentTokenList : macroStatements) {
			createFindingsForIdentifiersContainingPattern(currentTokenList, PATTERN_OBJECT_SERVICE_USE, FINDING_MESSAGE_OBJECT_SERVICES);
		}
	}

	/** Checks if the given macro contains Native SQL and creates a finding if it does. */
	private void checkForNativeSQLOperation(List<List<IToken>> macroStatements) throws CheckException {

		for (List<IToken> currentTokenList : macroStatements) {

			// EXEC SQL and ENDEXEC are searched separately. A Native SQL block split across
			// statements therefore yields a finding for each part.
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_NATIVE_SQL_STATEMENT, ETokenType.EXEC, ETokenType.SQL);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_NATIVE_SQL_STATEMENT, ETokenType.ENDEXEC);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_NATIVE_SQL_STATEMENT, ETokenType.EXIT, ETokenType.FROM,
					ETokenType.SQL);
			// Each identifier starting with CL_SQL_ or CX_SQL_, ignoring case, gets its own
			// finding, even when several occur in one statement.
			createFindingsForIdentifiersContainingPattern(currentTokenList, PATTERN_NATIVE_SQL_CLASSES, FINDING_MESSAGE_NATIVE_SQL_CLASS);
		}
	}

	/** Creates a finding using the given formatString and tokeTypes if the given tokenList contains the tokenType Sequence. */
	private void findTokenTypeSequenceInTokenListAndCreateFinding(List<IToken> tokens, String formatString, ETokenType... tokenTypes)
			throws CheckException {
		// Only the first occurrence of the sequence in a statement is reported, and the finding is
		// placed on the token where that sequence starts.
		int position = TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, tokenTypes);
		if (position != -1) {
			// The message shows token type names, not the source text. The EXEC and SQL types, for
			// example, are joined with a single space.
			String tokenTypesAsString = Stream.of(tokenTypes).map(Enum::toString).collect(Collectors.joining(" "));
			String findingMessage = String.format(formatString, tokenTypesAsString);
			createFinding(findingMessage, tokens.get(position));
		}
	}

	/**
	 * Checks if the given macro contains an operation using Open SQL statements and creates a finding for each one found.
	 */
	private void checkForOpenSqlOperations(List<List<IToken>> macroStatements, ShallowEntity macroEntity) throws CheckException {
		for (List<IToken> currentTokenList : macroStatements) {
			// Empty statement lists are skipped, which also keeps currentTokenList.get(0) below
			// from failing.
			if ((currentTokenList == null) || currentTokenList.isEmpty()) {
				continue;
			}

			// Only the first token of the statement is tested for INSERT, UPDATE, MODIFY or
			// DELETE. A write keyword in a later position is not considered here.
			if (TokenStreamUtils.containsAny(currentTokenList, 0, 1,
					new ETokenType[] { ETokenType.INSERT, ETokenType.UPDATE, ETokenType.MODIFY, ETokenType.DELETE })) {
				OpenSqlWriteStatement statement = OpenSqlWriteStatement.create(macroEntity, currentTokenList, context.getTypeResolution(ECodeViewOption.FILTERED));
				// A null result from OpenSqlWriteStatement.create means the statement is not
				// reported as a database write.
				if (statement != null) {
					// The message quotes the source text of the statement's start token. The
					// finding is placed on the first token of the statement.
					createFinding(String.format(FINDING_MESSAGE_OPEN_SQL_STATEMENT, statement.getStatementStartToken().getText()), currentTokenList.get(0));
				}
			}

			// SELECT is matched anywhere in the statement, not only at its start, and at most once
			// per statement.
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.SELECT);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.END, ETokenType.SELECT);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.OPEN, ETokenType.CURSOR);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.FETCH, ETokenType.NEXT,
					ETokenType.CURSOR);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.CLOSE, ETokenType.CURSOR);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.COMMIT, ETokenType.WORK);
			findTokenTypeSequenceInTokenListAndCreateFinding(currentTokenList, FINDING_MESSAGE_OPEN_SQL_STATEMENT, ETokenType.ROLLBACK, ETokenType.WORK);
		}
	}

	/** Creates a finding for each identifier token whose text contains the given pattern. */
	private void createFindingsForIdentifiersContainingPattern(List<IToken> tokens, Pattern pattern, String messageTemplate) throws CheckException {
		for (IToken currentToken : tokens) {
			// find() accepts a match anywhere in the identifier, ignoring case. For the unanchored
			// object-service alternatives, an identifier that merely contains create_query
			// therefore also matches. The native SQL class pattern is anchored with ^, so only
			// names starting with the prefix count.
			if (currentToken.getType().equals(ETokenType.IDENTIFIER) && pattern.matcher(currentToken.getText()).find()) {
				createFinding(String.format(messageTemplate, currentToken.getText()), currentToken);
			}
		}
	}
}
