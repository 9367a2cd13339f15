package org.solmerio.engine.index.analysis.comments;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.EntitySelectionExpressionParser;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TokenElementInfo;

/**
 * Base class of analyses of comment completeness: the entities (found by the shallow parser) selected by an entity
 * selection expression must have a header comment, i.e. a comment directly before them (only documentation
 * comments if these are required). Optionally a comment inside the entity counts as well. Subclasses decide what to
 * do with the result for each selected entity.
 */
public abstract class CommentCompletenessAnalyzerBase {

	/** The languages whose entities can be checked for comments. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.ABAP, ELanguage.CPP, ELanguage.CS,
			ELanguage.GOSU, ELanguage.GROOVY, ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.MATLAB,
			ELanguage.OBJECTIVE_C, ELanguage.PYTHON, ELanguage.SWIFT, ELanguage.XTEND);

	/** Whether only documentation comments count as header comments. */
	private final boolean requireJavadoc;

	/** The expression selecting the entities that need a comment. */
	private final String selectEntityTypeExpression;

	/** Whether a comment inside the entity counts as well. */
	private final boolean detectCommentsInBody;

	/** Constructor. */
	protected CommentCompletenessAnalyzerBase(boolean requireJavadoc, String selectEntityTypeExpression,
			boolean detectCommentsInBody) {
		this.requireJavadoc = requireJavadoc;
		this.selectEntityTypeExpression = selectEntityTypeExpression;
		this.detectCommentsInBody = detectCommentsInBody;
	}

	/** Analyzes the element (if its language is supported). */
	public void analyze(TokenElementInfo element) throws SolmeRioException {
		if (SUPPORTED_LANGUAGES.contains(element.getLanguage())) {
			analyzeTokens(element.getTokens(), element);
		}
	}

	/**
	 * Analyzes the tokens (including comments) of the element: calls
	 * {@link #analyzeSelectedEntity(ShallowEntity, TokenElementInfo, boolean)} for each selected entity.
	 */
	protected void analyzeTokens(List<IToken> tokens, TokenElementInfo element) throws SolmeRioException {
		List<ShallowEntity> entities = element.getShallowEntitiesWithoutPreprocessorTokens();
		if (entities == null) {
			return;
		}
		Predicate<ShallowEntity> selector;
		try {
			selector = EntitySelectionExpressionParser.parse(selectEntityTypeExpression);
		} catch (ShallowParserException e) {
			throw new SolmeRioException("Invalid entity selection expression: " + selectEntityTypeExpression, e);
		}
		Set<Integer> annotationOffsets = getAnnotationTokenOffsets(entities);
		for (ShallowEntity entity : ShallowEntityTraversalUtils.selectEntities(entities, selector)) {
			analyzeSelectedEntity(entity, element, hasHeaderComment(entity, tokens, annotationOffsets)
					|| getDocString(entity, tokens, element.getLanguage()) != null);
		}
	}

	/** Returns the offsets of the tokens of the annotations (e.g. {@code @Deprecated}) among the entities. */
	/* package */ static Set<Integer> getAnnotationTokenOffsets(List<ShallowEntity> entities) {
		Set<Integer> offsets = new HashSet<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities, EShallowEntityType.META)) {
			if (entity.getSubtype().endsWith("annotation")) {
				entity.includedTokens().forEach(token -> offsets.add(token.getOffset()));
			}
		}
		return offsets;
	}

	/**
	 * Returns the Python doc-string of the entity: the first token after its header (past the line end) if it is a
	 * documentation comment (as the scanner makes a triple-quoted string standing as a statement), else null.
	 */
	/* package */ static IToken getDocString(ShallowEntity entity, List<IToken> tokens, ELanguage language) {
		List<IToken> header = entity.ownStartTokens();
		if (language != ELanguage.PYTHON || header.isEmpty()) {
			return null;
		}
		int headerEnd = header.get(header.size() - 1).getEndOffset();
		IToken next = tokens.stream().filter(token -> token.getOffset() >= headerEnd
				&& token.getType().getTokenClass() != ETokenClass.WHITESPACE).findFirst().orElse(null);
		return next != null && next.getType() == ETokenType.DOCUMENTATION_COMMENT ? next : null;
	}

	/**
	 * Returns whether the entity has a (required) comment. The annotations before the entity (tokens at the given
	 * offsets) are skipped: a comment before them documents the entity.
	 */
	private boolean hasHeaderComment(ShallowEntity entity, List<IToken> tokens, Set<Integer> annotationOffsets) {
		int startOffset = entity.getStartOffset();
		int endOffset = entity.getEndOffset();
		IToken lastBefore = null;
		for (IToken token : tokens) {
			if (token.getOffset() >= startOffset) {
				if (detectCommentsInBody && token.getOffset() <= endOffset && isRequiredComment(token)) {
					return true;
				}
				if (token.getOffset() > endOffset) {
					break;
				}
				continue;
			}
			if (token.getType().getTokenClass() != ETokenClass.WHITESPACE
					&& !annotationOffsets.contains(token.getOffset())) {
				lastBefore = token;
			}
		}
		return lastBefore != null && isRequiredComment(lastBefore);
	}

	/** Returns whether the token is a comment of the required kind. */
	private boolean isRequiredComment(IToken token) {
		if (requireJavadoc) {
			return token.getType() == ETokenType.DOCUMENTATION_COMMENT;
		}
		return token.getType().getTokenClass() == ETokenClass.COMMENT;
	}

	/**
	 * Called for each selected entity of the element with whether it has the required comment.
	 *
	 * @param allHeaderCommentsExisting
	 *            whether the entity has its header comment.
	 */
	protected abstract void analyzeSelectedEntity(ShallowEntity entity, TokenElementInfo element,
			boolean allHeaderCommentsExisting);
}
