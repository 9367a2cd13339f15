package eu.galriro.check.framework.scanner.highlighting;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.awt.Font;

import org.solmerio.lib.commons.collections.ImmutablePair;

/**
 * The highlighting style of tokens: a color and a font style
 * ({@link Font#PLAIN}, {@link Font#BOLD}, {@link Font#ITALIC}) per token
 * class, the same for all languages (Eclipse-like colors).
 */
public final class SourceCodeStyle {

	/** The style of keywords. */
	private static final ImmutablePair<Color, Integer> KEYWORD = new ImmutablePair<>(new Color(127, 0, 85), Font.BOLD);

	/** The style of comments. */
	private static final ImmutablePair<Color, Integer> COMMENT = new ImmutablePair<>(new Color(63, 127, 95),
			Font.PLAIN);

	/** The style of documentation comments. */
	private static final ImmutablePair<Color, Integer> DOCUMENTATION = new ImmutablePair<>(new Color(63, 95, 191),
			Font.PLAIN);

	/** The style of string and character literals. */
	private static final ImmutablePair<Color, Integer> STRING = new ImmutablePair<>(new Color(42, 0, 255), Font.PLAIN);

	/** The style of other literals. */
	private static final ImmutablePair<Color, Integer> LITERAL = new ImmutablePair<>(new Color(0, 0, 192), Font.PLAIN);

	/** The style of preprocessor directives and annotations. */
	private static final ImmutablePair<Color, Integer> META = new ImmutablePair<>(new Color(100, 100, 100),
			Font.PLAIN);

	/** The style of everything else. */
	private static final ImmutablePair<Color, Integer> DEFAULT = new ImmutablePair<>(Color.BLACK, Font.PLAIN);

	/** The instance (the style is the same for all languages). */
	private static final SourceCodeStyle INSTANCE = new SourceCodeStyle();

	private SourceCodeStyle() {
	}

	/** Returns the style for the language. */
	public static SourceCodeStyle get(ELanguage language) {
		return INSTANCE;
	}

	/** Returns the color and font style of the token. */
	public ImmutablePair<Color, Integer> getStyle(IToken token) {
		ETokenType type = token.getType();
		switch (type) {
		case DOCUMENTATION_COMMENT:
			return DOCUMENTATION;
		case STRING_LITERAL:
		case CHARACTER_LITERAL:
			return STRING;
		case PREPROCESSOR_DIRECTIVE:
		case PREPROCESSOR_INCLUDE:
		case PRAGMA_DIRECTIVE:
			return META;
		default:
			break;
		}
		ETokenClass tokenClass = type.getTokenClass();
		if (tokenClass == ETokenClass.COMMENT) {
			return COMMENT;
		}
		if (tokenClass == ETokenClass.KEYWORD) {
			return KEYWORD;
		}
		if (tokenClass == ETokenClass.LITERAL) {
			return LITERAL;
		}
		return DEFAULT;
	}
}
