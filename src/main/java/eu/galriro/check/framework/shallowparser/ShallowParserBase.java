package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Base class of the shallow parsers: removes the comments from the tokens and
 * offers helpers to read tokens and to create and attach entities. A parser
 * instance parses one token list at a time.
 */
public abstract class ShallowParserBase implements IShallowParser {

	/** The tokens being parsed (without comments). */
	protected List<IToken> tokens;

	/** The top-level entities found. */
	private List<ShallowEntity> topLevel;

	/** {@inheritDoc} */
	@Override
	public synchronized List<ShallowEntity> parseTopLevel(List<IToken> allTokens) {
		List<IToken> withoutComments = new ArrayList<>();
		for (IToken token : allTokens) {
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.COMMENT) {
				withoutComments.add(token);
			}
		}
		tokens = Collections.unmodifiableList(withoutComments);
		topLevel = new ArrayList<>();
		parse();
		List<ShallowEntity> result = topLevel;
		topLevel = null;
		return result;
	}

	/** Parses {@link #tokens}, attaching the entities found with {@link #add}. */
	protected abstract void parse();

	/** Creates an entity starting at the given token index. */
	protected ShallowEntity create(EShallowEntityType type, String subtype, String name, int startIndex) {
		return new ShallowEntity(type, subtype, name, tokens, startIndex);
	}

	/** Adds the entity to the given parent, or to the top level if the parent is null. */
	protected void add(ShallowEntity parent, ShallowEntity entity) {
		if (parent == null) {
			topLevel.add(entity);
		} else {
			parent.addChild(entity);
		}
	}

	/** Returns the number of tokens. */
	protected int size() {
		return tokens.size();
	}

	/** Returns the type of the token at the index, or null outside the tokens. */
	protected ETokenType type(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}

	/** Returns the text of the token at the index, or "" outside the tokens. */
	protected String text(int index) {
		if (index < 0 || index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText();
	}

	/** Returns the lower-case text of the token at the index. */
	protected String lowerText(int index) {
		return text(index).toLowerCase(Locale.ROOT);
	}

	/** Returns the line (0-based) of the token at the index, or -1 outside the tokens. */
	protected int line(int index) {
		if (index < 0 || index >= tokens.size()) {
			return -1;
		}
		return tokens.get(index).getLineNumber();
	}

	/** Returns whether the token at the index has one of the given types. */
	protected boolean is(int index, ETokenType... types) {
		ETokenType actual = type(index);
		for (ETokenType type : types) {
			if (actual == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the index after the group opened at the given index by one of
	 * {@code ( [ {} and closed by the matching token (or the end of the tokens).
	 */
	protected int skipGroup(int index) {
		int depth = 0;
		for (int i = index; i < tokens.size(); i++) {
			ETokenType type = type(i);
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
				if (depth <= 0) {
					return i + 1;
				}
			}
		}
		return tokens.size();
	}

	/** Returns the text of the tokens in the range joined without separator. */
	protected String concat(int start, int end) {
		StringBuilder builder = new StringBuilder();
		for (int i = start; i < Math.min(end, tokens.size()); i++) {
			builder.append(text(i));
		}
		return builder.toString();
	}
}
