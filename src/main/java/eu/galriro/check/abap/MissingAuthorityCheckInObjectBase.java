package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base class for AUTHORITY-CHECK coverage checks for reports, function modules
 * etc.
 */
public abstract class MissingAuthorityCheckInObjectBase extends EntityCheckBase {

	/** Get set with alternative authority check statements from check option. */
	protected abstract Set<String> getAlternativeAuthorityChecksOption();

	/**
	 * Returns true if the given entity starts with an AUTHORITY-CHECK statement or an
	 * alternative authority check.
	 */
	protected boolean isStartingWithAuthorityCheck(ShallowEntity entity) throws CheckException {
		return isStartingWithAuthorityCheck(entity, ".//");
	}

	/**
	 * Returns true if the statements on the given XPath axis of the given entity (".//" for those
	 * within it, "following::" for those after it) start with an AUTHORITY-CHECK statement or an
	 * alternative authority check.
	 */
	protected boolean isStartingWithAuthorityCheck(ShallowEntity entity, String axis) throws CheckException {
		// Null when the statements are only declarations or leading trivial assignments. That case
		// counts as having no check.
		ShallowEntity firstStatement = getFirstNonDeclarativeStatement(entity, axis);
		if (firstStatement == null) {
			return false;
		}

		if (isStandardAuthorityCheck(firstStatement)) {
			return true;
		}

		// Alternative patterns match case-insensitively and must cover the whole normalized start
		// text.
		String statementText = AbapCheckUtils.getNormalizedStartTokensText(firstStatement, context);
		return getAlternativeAuthorityChecksOption().stream()
				.anyMatch(s -> statementText.matches("(?i)" + s));
	}

	/**
	 * Returns true if the given statement starts with the standard authority check
	 * statement.
	 */
	protected boolean isStandardAuthorityCheck(ShallowEntity firstStatement) {
		return firstStatement.getSubtype().equals("authority-check");
	}

	private static ShallowEntity getFirstNonDeclarativeStatement(ShallowEntity entity, String axis)
			throws CheckException {
		// Both axes also yield nested statements. Skipping `try` lets a check placed right inside a
		// TRY block still count as first.
		List<ShallowEntity> statements = select(entity,
				axis + "STATEMENT[not(subtype('data') or subtype('constants')  or subtype('statics') or subtype('tables') or subtype('nodes') or subtype('types') or subtype('field-symbols') or subtype('selection-screen') or subtype('controls') or subtype('infotypes') or subtype('empty statement') or subtype('try') )]");
		statements = removeTrivialAssignmentsAtStart(statements);
		if (statements.isEmpty()) {
			return null;
		}
		return statements.get(0);
	}

	/**
	 * Drops only the leading run of trivial assignments and stops at the first other statement.
	 * Later assignments stay.
	 */
	private static List<ShallowEntity> removeTrivialAssignmentsAtStart(Collection<ShallowEntity> statements) {
		List<ShallowEntity> result = new ArrayList<ShallowEntity>(statements);
		for (ShallowEntity statement : statements) {
			if (isTrivialAssignment(statement.ownStartTokens())) {
				result.remove(statement);
			} else {
				return result;
			}
		}
		return result;
	}

	private static boolean isTrivialAssignment(List<IToken> tokens) {
		// Exactly four start tokens beginning with an identifier and `=`. Anything longer is not
		// trivial.
		return tokens.size() == 4 && TokenStreamUtils.startsWith(tokens, ETokenType.IDENTIFIER, ETokenType.EQ);
	}

}
