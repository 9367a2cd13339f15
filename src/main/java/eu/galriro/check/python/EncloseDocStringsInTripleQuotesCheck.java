/*
 * Reports string literals that stand in the documentation position of Python functions and
 * classes. The unfiltered token stream is first reduced to string literals and comments, and this
 * list is shared by all entities. For each method or type entity that has children, excluding
 * lambdas, the code takes the last colon in the entity header and the first token of its first
 * child. The first candidate that starts on the line after that colon and ends no later than the
 * end of that child token is chosen. It is reported only if it is a string literal.
 */
package eu.galriro.check.python;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Optional;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Doc-strings should be enclosed in triple quotes.
 *
 */
@Check(name = "Enclose doc-strings in triple quotes", description = "Documentation strings should be enclosed in triple quotes.", groupName = "Bad practice", defaultEnablement = EFindingEnablement.YELLOW, languages = {
		ELanguage.PYTHON }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class EncloseDocStringsInTripleQuotesCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {
		// Computed once per run and searched again for every entity.
		List<IToken> comments = getPossibleDocStringsWithoutTripleQuote();

		for (ShallowEntity entity : CollectionUtils.filter(select("//METHOD | // TYPE"), ShallowEntity::hasChildren)) {

			// Lambdas are skipped.
			if ("lambda".equals(entity.getSubtype())) {
				continue;
			}
			Optional<IToken> comment = findInvalidDocumentationComment(entity, comments);
			if (comment.isPresent()) {
				createFinding("Documentation strings should be enclosed in triple quotes", comment.get());
			}
		}
	}

	private static Optional<IToken> findInvalidDocumentationComment(ShallowEntity entity, List<IToken> comments) {
		// An entity whose header has no colon gets no finding.
		Optional<IToken> lastColonToken = getFinalColonToken(entity);
		if (!lastColonToken.isPresent()) {
			return Optional.empty();
		}

		List<ShallowEntity> childEntities = entity.getChildren();

		if (childEntities.isEmpty()) {
			return Optional.empty();
		}

		ShallowEntity firstChildEntity = childEntities.get(0);
		// The first child's first own token marks the end of the region where a documentation
		// string may appear.
		List<IToken> startOwnTokens = firstChildEntity.ownStartTokens();
		if (startOwnTokens.isEmpty()) {
			return Optional.empty();
		}

		IToken firstChildToken = startOwnTokens.get(0);

		// Only the first candidate counts: if it is a comment, the result is empty even when a
		// string literal follows it, for example `# note` on the line after `def f():`.
		return comments.stream().filter(comment -> isDocumentationComment(comment, lastColonToken.get(), firstChildToken)).findFirst()
				.filter(comment -> comment.getType() == ETokenType.STRING_LITERAL);
	}

	/**
	 * Returns true if comment may be a documentation comment
	 */
	private static boolean isDocumentationComment(IToken comment, IToken lastColonToken, IToken firstChildToken) {

		return lastColonToken.getLineNumber() == comment.getLineNumber() - 1
				&& comment.getEndOffset() <= firstChildToken.getEndOffset();
	}

	private static Optional<IToken> getFinalColonToken(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();

		// Takes the last colon in the header tokens; `lastTokenOfType` gives -1 when there is
		// none.
		int colonIndex = TokenStreamUtils.lastTokenOfType(tokens, ETokenType.COLON);
		if (colonIndex == -1) {
			return Optional.empty();
		}

		return Optional.of(tokens.get(colonIndex));
	}

	/**
	 * Returns all tokens that are candidates for a documentation comment in the
	 * unfiltered view
	 */
	private List<IToken> getPossibleDocStringsWithoutTripleQuote() throws CheckException {
		return CollectionUtils.filter(context.getTokens(ECodeViewOption.UNFILTERED),
				EncloseDocStringsInTripleQuotesCheck::mayBeDocStringWithoutTripleQuotes);
	}

	private static boolean mayBeDocStringWithoutTripleQuotes(IToken token) {
		ETokenType type = token.getType();
		// Any token of the comment class counts, besides string literals.
		return type == ETokenType.STRING_LITERAL || type.getTokenClass() == ETokenClass.COMMENT;
	}
}
