package eu.galriro.check.clike;

import static eu.galriro.check.framework.scanner.ETokenType.CATCH;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.NEW;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.SEMICOLON;
import static eu.galriro.check.framework.scanner.ETokenType.THROW;
import static eu.galriro.check.framework.shallowparser.TokenStreamUtils.hasTypes;
import static org.solmerio.lib.commons.collections.CollectionUtils.asHashSet;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Exception variables should not be hidden by construction of a different
 * exception without passing the original exception variable. This is applicable
 * for C#, Java and Objective-C.
 */
@Check(name = "Exception stacktrace is lost", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE, description = "If you catch an exception and then throw a different exception, you should preserve the original stacktrace by passing the caught exception to the constructor of the thrown exception. Failing to do so will cause the original stacktrace to be lost, which will hinder debugging the root cause.")
public class DontHideExceptionStackTraceCheck extends EntityCheckBase {

	/** Returns the name of the exception's stack trace getter. */
	private static final String STACK_TRACE = "StackTrace";

	/** Returns the name of the java exception's stack trace getter. */
	private static final String GET_STACK_TRACE = "getStackTrace";

	/** Returns the java class with a library method for stack traces. */
	private static final String EXCEPTION_UTILS = "ExceptionUtils";

	/** Returns the dot string. */
	private static final String DOT = ".";

	/** Returns the opening parenthesis. */
	private static final String LEFT_PARANTHESIS = "(";

	/** Returns the closing parenthesis. */
	private static final String RIGHT_PARANTHESIS = ")";

	/** Returns the finding message. */
	private static final String FINDING_MESSAGE = "Exception stacktrace is lost";

	/**
	 * Selection pattern for finding all catches extracting exception type and
	 * variable name
	 */
	private static final TokenPattern EXCEPTION_VARIABLE_NAME_PATTERN = new TokenPattern()
			.sequence(IDENTIFIER).group(1).sequence(IDENTIFIER).group(2).sequence(RPAREN, LBRACE);

	/**
	 * Used in order to check if a constructor given an exception argument includes
	 * a variable as argument
	 */
	private static final TokenPattern VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN = new TokenPattern()
			.sequence(EnumSet.of(LPAREN, COMMA))
			// the exception is constructed by using the raw catch variable as constructor
			// argument (e.g.
			// throw new ExampleException(catchVariable);
			.sequence(IDENTIFIER).group(1).sequence(EnumSet.of(RPAREN, COMMA));

	/**
	 * List of exception types for which no finding will be shown.
	 */
	@CheckOption(name = "Exception stacktrace is lost: Ignored exception types", description = "A list of exception types for which not to check whether the stacktrace is passed on.")
	private Set<String> ignoredExceptionTypes = asHashSet("NumberFormatException");

	@Override
	protected String getXPathSelectionString() {
		// select entities that represent catch blocks
		return "//STATEMENT[subtype('catch')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {

		// we need to handle anonymous catch blocks in C# separately
		if (context.getLanguage() == ELanguage.CS && isAnonymousCsCatchBlock(entity)) {
			// Both forms of an anonymous catch bind no variable the throw could pass on, so only a
			// bare rethrow keeps the stack trace.
			checkThrows(entity, DontHideExceptionStackTraceCheck.this::checkThrowsStatementInAnonymousCsCatchBlock);
			return;
		}

		// Matches the type and name before ") {", e.g. "catch (IOException e) {" gives group 1
		// "IOException" and group 2 "e"; with a qualified type only the last identifier is taken.
		TokenPatternMatch exceptionVariableMatch = EXCEPTION_VARIABLE_NAME_PATTERN
				.findFirstMatch(entity.ownStartTokens());

		// No type-and-name pair in the catch header means there is no variable to look for, so no
		// finding is made.
		if (exceptionVariableMatch == null) {
			return;
		}

		// The ignored types are compared by simple name only, so an entry has to match the
		// identifier as written in the catch.
		if (ignoredExceptionTypes.contains(exceptionVariableMatch.groupString(1))) {
			return;
		}

		String exceptionVariableName = exceptionVariableMatch.groupString(2);

		// Every throw in the catch block is checked against the one variable name taken from the
		// header.
		checkThrows(entity, throwEntity -> checkThrowsStatement(exceptionVariableName, throwEntity));
	}

	/**
	 * Checks whether a catch block is an anonymous C# catch block.
	 * <p>
	 * An anonymous C# catch block is a catch block that can be described by one of
	 * the following regular expressions:
	 * <ul>
	 * <li><code>catch\s*\{}</code></li>
	 * <li><code>catch\s*\(\s*\w+\s*\)\s*\{}</code></li>
	 * </ul>
	 *
	 * @param entity the {@link ShallowEntity} of the catch-clause
	 * @return <code>true</code> iff the given entity is a C# anonymous catch block
	 */
	private static boolean isAnonymousCsCatchBlock(ShallowEntity entity) {
		// The second pattern admits a type without a variable name, e.g. "catch (Exception) {",
		// which also leaves nothing to pass on.
		return hasTypes(entity.ownStartTokens(), CATCH, LBRACE)
				|| hasTypes(entity.ownStartTokens(), CATCH, LPAREN, IDENTIFIER, RPAREN, LBRACE);
	}

	/**
	 * Runs a quick check for all <b>throw</b> statements in the catch
	 * {@link ShallowEntity}
	 */
	private void checkThrows(ShallowEntity catchEntity, ThrowEntityChecker checkFunction) throws CheckException {
		// Select only throw statements and not new Exception() expressions
		List<ShallowEntity> children = select(catchEntity,
				".//STATEMENT[subtype('simple statement') and name-matches('throw')]");
		for (ShallowEntity throwEntity : children) {
			checkFunction.check(throwEntity);
		}
	}

	/**
	 * Checks whether a throw statement of an anonymous C# catch block re-throws the
	 * caught exception.
	 *
	 * @param throwEntity the {@link ShallowEntity} of the throw statement
	 * @throws CheckException
	 */
	private void checkThrowsStatementInAnonymousCsCatchBlock(ShallowEntity throwEntity) throws CheckException {
		// Only the exact token sequence "throw;" counts as a rethrow; any throw with an expression
		// gets a finding.
		if (!hasTypes(throwEntity.includedTokens(), THROW, SEMICOLON)) {
			createFinding(throwEntity);
		}
	}

	/**
	 * Check throw statement and create finding in case the exception was not
	 * correctly wrapped by the new exception.
	 */
	private void checkThrowsStatement(String exceptionVariableName, ShallowEntity throwEntity) throws CheckException {

		// A throw without "new" (for example "throw e;") rethrows an existing object, so it is not
		// reported.
		if (!TokenStreamUtils.containsAny(throwEntity.ownStartTokens(), NEW)) {
			return;
		}

		// The variable counts only as a whole argument between "(" or "," and ")" or ","; "new
		// X(e.getMessage())" does not match.
		List<TokenPatternMatch> matches = VARIABLE_AS_CONSTRUCTOR_ARGUMENT_PATTERN
				.findAll(throwEntity.includedTokens());

		// Any constructor argument in the statement counts, including one of a nested call, as
		// long as it is the bare variable name.
		for (TokenPatternMatch match : matches) {
			if (match.groupString(1).equals(exceptionVariableName)) {
				return;
			}
		}

		ELanguage fileLanguage = context.getLanguage();
		// Reading the stack trace in a sibling statement (such as logging it) before throwing
		// counts as keeping it, so no finding is made.
		for (ShallowEntity sibling : throwEntity.getParent().getChildren()) {
			// The && terms bind tighter than ||, so each stack-trace pattern applies only to its
			// own language; for Objective-C no sibling can clear the finding.
			if (fileLanguage == ELanguage.CS
					&& entityContainsSequence(sibling, exceptionVariableName, DOT, STACK_TRACE)
					|| fileLanguage == ELanguage.JAVA
							&& entityContainsJavaGetStackTraceSequence(sibling, exceptionVariableName)) {
				return;
			}
		}

		createFinding(throwEntity);
	}

	/** Checks whether the entity's tokens contain the provided text sequence. */
	private static boolean entityContainsSequence(ShallowEntity entity, String... sequence) {
		// The sequence is matched by token text, so "e.StackTrace" needs exactly those three
		// tokens in order.
		return TokenStreamTextUtils.findSequence(entity.includedTokens(), 0, IDENTIFIER, sequence) != -1;
	}

	/**
	 * Checks whether the provided entity accesses the stack trace of the given
	 * exception variable in Java.
	 */
	private static boolean entityContainsJavaGetStackTraceSequence(ShallowEntity entity,
			String exceptionVariableName) {
		// Both the call on the variable and the ExceptionUtils helper taking that variable count
		// as access to the stack trace.
		return entityContainsSequence(entity, exceptionVariableName, DOT, GET_STACK_TRACE)
				|| entityContainsSequence(entity, EXCEPTION_UTILS, DOT, GET_STACK_TRACE, LEFT_PARANTHESIS,
						exceptionVariableName, RIGHT_PARANTHESIS);
	}

	/** Creates the finding. */
	private void createFinding(ShallowEntity throwEntity) throws CheckException {
		createFindingOnFirstLine(FINDING_MESSAGE, throwEntity);
	}

	/**
	 * Interface for a function that checks a throw-{@link ShallowEntity}.
	 */
	@FunctionalInterface
	private interface ThrowEntityChecker {
		void check(ShallowEntity throwEntity) throws CheckException;
	}
}
