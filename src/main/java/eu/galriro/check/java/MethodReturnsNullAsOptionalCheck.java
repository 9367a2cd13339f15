package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Check implementation that reports a finding for every method that returns null
 * and has a return type of Optional.
 *
 */
@Check(name = "Method returns null but return type is Optional",
		description = "If a method returns the `Optional<T>` type, a "
				+ "return value of `null` is unexpected and can lead to `NullPointerExecption`. "
				+ "It is usually better to return `Optional.empty()` instead.",
		groupName = "Correctness",
		defaultEnablement = EFindingEnablement.RED,
		languages = ELanguage.JAVA,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MethodReturnsNullAsOptionalCheck extends EntityCheckBase {

	/** Java's {@link Optional} class' simple name */
	private static final String OPTIONAL_SHORT_CLASS_NAME = Optional.class.getSimpleName();

	/** The qualified class name of Java's {@link Optional} class. */
	private static final String OPTIONAL_QUALIFIED_CLASS_NAME = Optional.class.getName();

	/**
	 * Xpath that selects all methods
	 */
	@Override
	protected String getXPathSelectionString() {
		return "//METHOD";
	}

	@Override
	protected void processEntity(ShallowEntity method) throws CheckException {
		if (isMethodWithOptionalReturnType(method)) {
			checkStatements(method);
		}
	}

	private void checkStatements(ShallowEntity method) throws CheckException {
		// Ignore inline interfaces for this check
		List<ShallowEntity> inInlineInterfaces = select(method,
				"descendant::TYPE[subtype('anonymous class')]/descendant::STATEMENT[subtype('simple statement')]");

		// Select mostly the return statements but might also select statements like
		// 'Optional<File> f = null;'
		List<ShallowEntity> statements = select(method, "descendant::STATEMENT[subtype('simple statement')]");

		// Remove inline interface statements
		statements.removeAll(inInlineInterfaces);

		for (ShallowEntity statement : statements) {
			checkStatementForReturnNull(statement);
		}
	}

	private void checkStatementForReturnNull(ShallowEntity statement) throws CheckException {
		// The match is anchored at token index 0, so only statements starting with "return null"
		// are reported; "Optional<File> f = null;" is selected but not reported.
		if (TokenStreamUtils.hasTokenTypeSequence(statement.includedTokens(), 0, ETokenType.RETURN,
				ETokenType.NULL_LITERAL)) {
			createFinding("Method should return `Optional.empty()` instead of `null`", statement);
		}
	}

	/**
	 * Returns true for any method whose first identifier outside of generics is
	 * {@link Optional}, i.e. whose return type is Optional.
	 * Examples: java.util.Optional, Optional<MyClass>, Optional<MyClass<T>>, ...
	 */
	private static boolean isMethodWithOptionalReturnType(ShallowEntity method) {

		int genericsDepth = 0;
		// Only start tokens are scanned, and the first identifier outside angle brackets is taken
		// as the return type; Map<K, Optional<V>> returns false because Map comes first.
		for (IToken token : method.ownStartTokens()) {
			ETokenType tokenType = token.getType();

			if (tokenType == ETokenType.LT) {
				genericsDepth++;
			}
			if (tokenType == ETokenType.GT) {
				// Each '>' must match an earlier '<'. If the depth would go negative, the
				// assertion fails instead of the code silently misreading the type.
				CCSMAssert.isTrue(--genericsDepth >= 0, "Generics depth is negative");
			}
			if (genericsDepth == 0 && tokenType == ETokenType.IDENTIFIER) {
				// Annotations before the return type are also identifiers at depth 0, so a leading
				// annotation makes this return false.
				return OPTIONAL_SHORT_CLASS_NAME.equals(token.getText())
						|| OPTIONAL_QUALIFIED_CLASS_NAME.equals(token.getText());
			}
		}
		return false;
	}
}
