package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Finds empty blocks in C-like languages: a pair of braces with nothing in between, not even a comment,
 * that encloses the body of a statement (e.g. {@code if}, {@code catch}, {@code else}), a method or a
 * type. Initializer and object literal braces are no blocks. Empty methods and empty types can be
 * allowed.
 */
public class EmptyBlocksAnalyzer extends FindingAnalyzerBase {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "General Checks";

	/** The group of the findings. */
	private static final String FINDING_GROUP = "Empty blocks";

	/** The keywords directly followed by a block. */
	private static final Set<ETokenType> BLOCK_KEYWORDS = Set.of(ETokenType.ELSE, ETokenType.TRY, ETokenType.FINALLY,
			ETokenType.DO);

	/** Whether empty methods are allowed. */
	private final boolean allowEmptyMethods;

	/** Whether empty types are allowed. */
	private final boolean allowEmptyTypes;

	/** Constructor. */
	public EmptyBlocksAnalyzer(boolean allowEmptyMethods, boolean allowEmptyTypes) {
		super(FINDING_CATEGORY, FINDING_GROUP);
		this.allowEmptyMethods = allowEmptyMethods;
		this.allowEmptyTypes = allowEmptyTypes;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(TokenElementInfo element) {
		Map<Integer, ShallowEntity> entitiesByOwnTokenOffset = new HashMap<>();
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities != null) {
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
				for (IToken token : entity.ownStartTokens()) {
					entitiesByOwnTokenOffset.put(token.getOffset(), entity);
				}
			}
		}

		List<IToken> tokens = element.getTokens();
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.LBRACE || tokens.get(i + 1).getType() != ETokenType.RBRACE) {
				continue;
			}
			ShallowEntity owner = entitiesByOwnTokenOffset.get(tokens.get(i).getOffset());
			String message = getFindingMessage(owner, i > 0 ? tokens.get(i - 1) : null);
			if (message != null) {
				addFinding(element, tokens.get(i), tokens.get(i + 1), message);
			}
		}
	}

	/**
	 * Returns the message for the empty braces opened in the own tokens of the given entity (may be null)
	 * after the given token (may be null), or null if they are no reported block.
	 */
	private String getFindingMessage(ShallowEntity owner, IToken previousToken) {
		if (owner != null && owner.getType() == EShallowEntityType.METHOD) {
			return allowEmptyMethods ? null : "Empty method body";
		}
		if (owner != null && owner.getType() == EShallowEntityType.TYPE) {
			return allowEmptyTypes ? null : "Empty type";
		}
		if (previousToken == null) {
			return null;
		}
		if (previousToken.getType() == ETokenType.RPAREN || BLOCK_KEYWORDS.contains(previousToken.getType())) {
			return "Empty block";
		}
		return null;
	}
}
