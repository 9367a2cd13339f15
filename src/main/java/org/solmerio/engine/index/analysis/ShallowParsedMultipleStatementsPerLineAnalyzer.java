package org.solmerio.engine.index.analysis;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Finds statements that start in the line in which the preceding statement (of the same block) ends, e.g.
 * {@code a = 1; b = 2;}. A statement following a closing brace (as {@code else}, {@code catch} or the
 * {@code while} of a do loop) is not reported.
 */
public class ShallowParsedMultipleStatementsPerLineAnalyzer extends FindingAnalyzerBase {

	/** The category of the findings. */
	private static final String FINDING_CATEGORY = "Formatting";

	/** The group of the findings. */
	private static final String FINDING_GROUP = "Multiple statements per line";

	/** The entity types that are statements for this analysis. */
	private static final Set<EShallowEntityType> STATEMENT_TYPES = EnumSet.of(EShallowEntityType.STATEMENT,
			EShallowEntityType.ATTRIBUTE);

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public ShallowParsedMultipleStatementsPerLineAnalyzer(ILogger logger) {
		super(FINDING_CATEGORY, FINDING_GROUP);
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(TokenElementInfo element) {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			logger.debug("No shallow entities for " + element.getUniformPath());
			return;
		}
		analyzeSiblings(element, entities);
	}

	/** Compares each statement of the list with its predecessor, then analyzes the children. */
	private void analyzeSiblings(TokenElementInfo element, List<ShallowEntity> siblings) {
		ShallowEntity previous = null;
		for (ShallowEntity entity : siblings) {
			if (!STATEMENT_TYPES.contains(entity.getType()) || entity.includedTokens().isEmpty()) {
				previous = null;
			} else {
				if (previous != null && startsInEndLineOf(entity, previous)) {
					List<IToken> tokens = entity.ownStartTokens();
					if (tokens.isEmpty()) {
						tokens = entity.includedTokens();
					}
					addFinding(element, tokens.get(0), tokens.get(tokens.size() - 1),
							"Multiple statements in same line");
				}
				previous = entity;
			}
			analyzeSiblings(element, entity.getChildren());
		}
	}

	/**
	 * Returns whether the statement starts in the line where the previous one ends, and the previous one
	 * does not end with a closing brace.
	 */
	private static boolean startsInEndLineOf(ShallowEntity statement, ShallowEntity previous) {
		List<IToken> previousTokens = previous.includedTokens();
		IToken previousLast = previousTokens.get(previousTokens.size() - 1);
		if (previousLast.getType() == ETokenType.RBRACE) {
			return false;
		}
		return statement.includedTokens().get(0).getLineNumber() == previousLast.getLineNumber();
	}
}
