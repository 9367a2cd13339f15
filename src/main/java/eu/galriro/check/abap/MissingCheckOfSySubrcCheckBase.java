package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Common base for missing sy-subrc checks. */
public abstract class MissingCheckOfSySubrcCheckBase extends EntityCheckBase {

	/** Shallow entity subtypes that represent conditional statements. */
	private static final Set<String> CONDITIONAL_SUBTYPES = CollectionUtils
			.asHashSet("if", "check", "case");

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		if (!isEntityToCheck(entity)) {
			return;
		}
		// Only the entity directly after the checked one is inspected. When there is none,
		// containsSySubrc gets null and returns false, so a finding is created.
		if (containsSySubrc(ShallowEntityTraversalUtils
				.getSubsequentEntity(entity))) {
			return;
		}
		createFinding(getFindingsMessage(entity), entity);
	}

	/** Generates the finding that is shown on a missing sy-subrc check. */
	protected abstract String getFindingsMessage(ShallowEntity entity);

	/**
	 * Checks whether an entity has to be processed. This is used to filter the
	 * entities that should be checked. Default implementation always returns
	 * true.
	 */
	protected boolean isEntityToCheck(ShallowEntity entity)
			throws CheckException {
		return true;
	}

	/**
	 * Checks whether an entity is a conditional statement based on sy-subrc
	 * (IF, CHECK, CASE).
	 */
	static boolean isConditionalOnSySubrc(ShallowEntity entity) {
		// Both conditions must hold. The entity must be a statement that mentions sy-subrc, and
		// its subtype must be if, check or case.
		return containsSySubrc(entity)
				&& CONDITIONAL_SUBTYPES.contains(entity.getSubtype());
	}

	/** Checks whether the given entity contains a {@code sy-subrc} token. */
	private static boolean containsSySubrc(ShallowEntity entity) {
		// Null yields false. Only the entity's own start tokens are scanned, so a sy-subrc inside
		// nested children of a block does not count.
		return entity != null
				&& entity.getType() == EShallowEntityType.STATEMENT
				&& CollectionUtils.anyMatch(entity.ownStartTokens(),
						MissingCheckOfSySubrcCheckBase::isSySubrcToken);
	}

	/** Checks whether the given token is {@code sy-subrc}. */
	private static boolean isSySubrcToken(IToken token) {
		// The token text is normalized first, so every spelling that normalizeVariable maps to
		// "sy-subrc" matches, not just the literal one.
		return token.getType() == ETokenType.IDENTIFIER && "sy-subrc".equals(
				AbapLanguageFeatureParser.normalizeVariable(token.getText()));
	}

}
