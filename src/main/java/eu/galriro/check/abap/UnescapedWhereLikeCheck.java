/*
 * Flags SELECT statements whose WHERE clause uses LIKE with a non-literal pattern and no ESCAPE.
 * The selector picks only single-select and select-block statements that contain both a WHERE and
 * a LIKE token. Each picked statement's own start tokens are split at every LIKE, and each part
 * after a LIKE is judged on its own.
 */
package eu.galriro.check.abap;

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

/** Safety: WHERE ... LIKE without ESCAPE. */
@Check(name = "Unescaped WHERE ... LIKE",
		description = "A `SELECT` with non-literal `WHERE` ... `LIKE` should always specify `ESCAPE` to avoid "
				+ "unintended wildcards.",
		groupName = "Bad practice",
		defaultEnablement = EFindingEnablement.OFF,
		languages = ELanguage.ABAP,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class UnescapedWhereLikeCheck extends EntityCheckBase {

	/** Selector for SELECT statements. */
	private static final String SELECTOR = String.format("//STATEMENT[(subtype('%s') or subtype('%s'))"
			+ " and tokens('%s', '%s')]",
			"single select", "select block",
			ETokenType.WHERE, ETokenType.LIKE);

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Returns the selector built once at class load, so the format call does not run again for
		// each file.
		return SELECTOR;
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Part 0 holds everything before the first LIKE; each later part starts with the operand
		// that follows a LIKE.
		List<List<IToken>> parts = TokenStreamUtils.split(entity.ownStartTokens(), ETokenType.LIKE);
		// Part 0 is skipped because no LIKE precedes it; with a single part the sublist is empty
		// and nothing is reported.
		for (List<IToken> likeClause : parts.subList(1, parts.size())) {
			if (isUnescapedNonLiteral(likeClause)) {
				// The finding is placed on the pattern operand, the first token after LIKE.
				createFinding("Non-literal `LIKE` without `ESCAPE` in a `WHERE` clause.", likeClause.get(0));
			}
		}
	}

	/** Returns whether the LIKE is given in a WHERE clause without ESCAPE. */
	private static boolean isUnescapedNonLiteral(List<IToken> likeClause) {
		// An empty part occurs when LIKE is the last token or two LIKEs are adjacent; returning
		// here also keeps get(0) from failing.
		if (likeClause.isEmpty()) {
			return false;
		}
		// A literal pattern such as 'AB%' has its wildcards fixed in the code, so ESCAPE is not
		// demanded.
		if (likeClause.get(0).getType().isLiteral()) {
			return false;
		}
		// ESCAPE is searched only up to the next LIKE. In "a LIKE lv_x AND b LIKE lv_y ESCAPE
		// '#'", the lv_x part is reported and the lv_y part is not.
		return !TokenStreamUtils.contains(likeClause, ETokenType.ESCAPE);
	}
}
