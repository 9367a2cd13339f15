package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Reads language features of Java. */
public class JavaLanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Constructor. */
	/* package */ JavaLanguageFeatureParser() {
		super(Set.of("Throwable", "Error", "RuntimeException", "Exception", "java.lang.Throwable", "java.lang.Error",
				"java.lang.RuntimeException", "java.lang.Exception"));
	}

	/**
	 * Returns the annotations of the entity: the annotation entities directly
	 * preceding it (in source order).
	 */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity) {
		List<ShallowEntity> annotations = new ArrayList<>();
		for (ShallowEntity previous = ShallowEntityTraversalUtils.getPreviousEntity(entity); previous != null
				&& previous.getType() == EShallowEntityType.META && "annotation".equals(previous.getSubtype());
				previous = ShallowEntityTraversalUtils.getPreviousEntity(previous)) {
			annotations.add(0, previous);
		}
		return annotations;
	}

	/** Returns whether the entity has annotations. */
	public boolean isAnnotated(ShallowEntity entity) {
		return !getAnnotations(entity).isEmpty();
	}

	/**
	 * Returns the variable of a catch clause given by its tokens (the identifier
	 * before the closing parenthesis of the header), or null.
	 */
	public IToken getVariableNameFromCatchTokens(List<IToken> catchTokens) {
		int close = TokenStreamUtils.firstTokenOfType(catchTokens, ETokenType.RPAREN);
		if (close < 1 || catchTokens.get(close - 1).getType() != ETokenType.IDENTIFIER) {
			return null;
		}
		return catchTokens.get(close - 1);
	}
}
