package eu.galriro.check.java.comment;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.typetracker.java.JavaTypeInfoExtractor;
import eu.galriro.check.framework.util.tokens.SingleTokenPatternBase;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

/** The kinds of parameters of Javadoc tags, each matched by a token pattern over the comment tokens. */
public enum EJavaDocParameter {

	/** The name of a parameter of the commented method (or a type parameter {@code <T>}). */
	PARAMETER_NAME(false),

	/** A reference to a class or member (one word). */
	REFERENCE(false),

	/** A reference that may be missing. */
	OPTIONAL_REFERENCE(true),

	/** Descriptive text (at least one word). */
	DESCRIPTION(false),

	/** Descriptive text that may be missing. */
	OPTIONAL_DESCRIPTION(true);

	/** The token types that open an inline tag (or a nested brace). */
	public static final Set<ETokenType> OPENING_TOKEN_TYPES = EnumSet.of(ETokenType.JAVADOC_INLINE_TAG,
			ETokenType.LBRACE);

	/** The token types that close an inline tag. */
	public static final Set<ETokenType> CLOSING_TOKEN_TYPES = EnumSet.of(ETokenType.RBRACE);

	/** Whether the parameter may be missing. */
	private final boolean optional;

	/** Constructor. */
	EJavaDocParameter(boolean optional) {
		this.optional = optional;
	}

	/** Returns whether the parameter may be missing. */
	public boolean isOptional() {
		return optional;
	}

	/** Returns the pattern matching the parameter for a comment of the given entity. */
	public TokenPattern getPattern(ShallowEntity commentedEntity) {
		switch (this) {
		case PARAMETER_NAME:
			Set<String> names = parameterNames(commentedEntity);
			return new TokenPattern().sequence(new SingleTokenPatternBase() {
				@Override
				protected boolean matchesToken(IToken token) {
					return token.getType() == ETokenType.WORD && (names.contains(token.getText())
							|| (token.getText().startsWith("<") && token.getText().endsWith(">")));
				}
			});
		case REFERENCE:
			return new TokenPattern().sequence(ETokenType.WORD);
		case OPTIONAL_REFERENCE:
			return new TokenPattern().optional(ETokenType.WORD);
		case DESCRIPTION:
			return new TokenPattern().repeatedAtLeastOnce(textToken());
		default:
			return new TokenPattern().repeated(textToken());
		}
	}

	/** Returns the set of token types of descriptive text. */
	private static Set<ETokenType> textToken() {
		return EnumSet.of(ETokenType.WORD, ETokenType.EOL, ETokenType.LBRACE, ETokenType.RBRACE,
				ETokenType.JAVADOC_INLINE_TAG);
	}

	/** Returns the names of the parameters of the entity (if it is a method). */
	private static Set<String> parameterNames(ShallowEntity entity) {
		Set<String> names = new HashSet<>();
		if (entity != null && entity.getType() == EShallowEntityType.METHOD) {
			for (TypedVariable parameter : new JavaTypeInfoExtractor().extractFromMethod(entity)) {
				names.add(parameter.getVariableName());
			}
		}
		return names;
	}
}
