package org.solmerio.engine.index.resource;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.highlighting.SourceCodeStyle;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * {@link TokenElementInfo} which replaces the token list with pre-formatted styles that can directly be used by
 * JavaScript. It can also contain code links for tokens.
 */
@ExportToJavaScript
public class FormattedTokenElementInfo extends TokenElementInfo {

	/** Version id as requested by {@link Serializable} */
	private static final long serialVersionUID = 1L;

	/**
	 * List of style tokens in triples: start offset at index i, end offset at index i+1 and style index at index
	 * i+2.
	 */
	@JsonProperty("tokens")
	private final List<Integer> tokens = new ArrayList<>();

	/**
	 * Holds each distinct style once; the third value of each token triple is an index into this
	 * list.
	 */
	@JsonProperty("styles")
	private final List<TokenStyle> styles = new ArrayList<>();

	/** Maps a style index to the index of its highlighted version. */
	@XStreamOmitField
	@JsonIgnore
	private Map<Integer, Integer> highlightedStyleIndex = new HashMap<>();

	/**
	 * Code links that may be attached to the offset of a token in the file.
	 */
	@JsonProperty("codeLinks")
	private final Map<Integer, ElementLocation> codeLinks = new HashMap<>();

	/**
	 * The scanner sees the unfiltered text, so offsets match the raw text; filtered tokens are
	 * kept and only grayed out.
	 */
	public FormattedTokenElementInfo(TokenElementInfo elementInfo) {
		super(elementInfo);
		ELanguage language = elementInfo.getLanguage();
		List<IToken> scannerTokens = ScannerUtils.getTokens(elementInfo.getText(), language);
		insertScannerTokens(language, scannerTokens, tokens, styles, getFilterDeletions());
	}

	/**
	 * Inserts the given scanner tokens into the given token | styles arrays. Offsets are tracked in the {@link #tokens}
	 * list which contains start offset, end offset and style index information.
	 */
	public static void insertScannerTokens(ELanguage language, List<IToken> scannerTokens, List<Integer> tokens,
			List<TokenStyle> styles, Collection<Deletion> filterDeletions) {
		SourceCodeStyle style = SourceCodeStyle.get(language);

		Map<TokenStyle, Integer> styleIndexes = new HashMap<>();
		for (IToken token : scannerTokens) {
			ImmutablePair<Color, Integer> rawStyle = style.getStyle(token);
			// Only the color changes; the font flags of the original style are kept. The gray
			// variant compares unequal to the original, so it gets its own style index.
			if(Deletion.isFilteredOffset(token.getOffset(), filterDeletions)) {
				// tokens that are filtered out should be displayed in a gray font color
				rawStyle = new ImmutablePair<>(Color.LIGHT_GRAY, rawStyle.getSecond());
			}

			ETokenType.ETokenClass tokenClass = token.getType().getTokenClass();
			TokenStyle tokenStyle = new TokenStyle(rawStyle, token.getType() == ETokenType.IDENTIFIER,
					tokenClass == ETokenType.ETokenClass.DELIMITER, tokenClass == ETokenType.ETokenClass.COMMENT);

			// Equal styles share one index. For example, two identifiers with the same style yield
			// one entry in styles, and both triples end in that index.
			Integer styleIndex = styleIndexes.get(tokenStyle);
			if (styleIndex == null) {
				styleIndex = styles.size();
				styles.add(tokenStyle);
				styleIndexes.put(tokenStyle, styleIndex);
			}

			// The end offset is treated as inclusive; handleCommentToken relies on this.
			tokens.add(token.getOffset());
			tokens.add(token.getEndOffset());
			tokens.add(styleIndex);
		}
	}

	/** Returns the style index of the highlighted version of the given style */
	private int getHighlightedStyleIndex(int styleIndex) {
		// Each style gets at most one highlighted variant, appended to styles. The variant has
		// bold flipped, identifier set, and comment cleared, so later mapCommentParts passes do
		// not split it again.
		Integer result = highlightedStyleIndex.get(styleIndex);
		if (result == null) {
			result = styles.size();
			highlightedStyleIndex.put(styleIndex, result);
			TokenStyle originalStyle = styles.get(styleIndex);
			styles.add(new TokenStyle(originalStyle.color, !originalStyle.bold, originalStyle.italic, true, false,
					false));
		}
		return result;
	}

	/**
	 * All style tokens in triples: start offset, end offset, and style index. The list is immuatable.
	 * 
	 * @see TokenStyle
	 */
	public UnmodifiableList<Integer> getTokenStyleIndices() {
		return CollectionUtils.asUnmodifiable(tokens);
	}

	/** All token styles referenced by {@link #getTokenStyleIndices()}. */
	public List<TokenStyle> getStyles() {
		return styles;
	}

	/**
	 * Token style for JS display. No setters required for read-only JS usage.
	 */
	@ExportToJavaScript
	public static class TokenStyle implements Serializable {

		/** Version id as requested by {@link Serializable} */
		private static final long serialVersionUID = 1L;
		
		private static final String COLOR_PROPERTY = "color";
		private static final String BACKGROUND_PROPERTY = "background";
		private static final String BOLD_PROPERTY = "bold";
		private static final String ITALIC_PROPERTY = "italic";
		private static final String IDENTIFIER_PROPERTY = "identifier";
		private static final String DELIMITER_PROPERTY = "delimiter";
		
		/**
		 * Color of the token.
		 */
		@JsonProperty(COLOR_PROPERTY)
		private final Color color;

		/**
		 * Background color of the token if it should be overwritten on a per-token basis (instead of being configured
		 * on a surrounding block level)
		 */
		@JsonProperty(BACKGROUND_PROPERTY)
		private final Color background = null;

		/** Whether the token should be displayed in boldface */
		@JsonProperty(BOLD_PROPERTY)
		private final boolean bold;

		/** Whether the token should be displayed in italic font */
		@JsonProperty(ITALIC_PROPERTY)
		private final boolean italic;

		/**
		 * Whether the token is an {@link ETokenType#IDENTIFIER}. Used for clickable tokens for example.
		 */
		@JsonProperty(IDENTIFIER_PROPERTY)
		private final boolean identifier;

		/**
		 * Whether this is a clickable delimiter. This does not affect rendering, but is used to allow clicks on it.
		 */
		@JsonProperty(DELIMITER_PROPERTY)
		private final boolean delimiter;

		/** Whether this style is a comment style. */
		@XStreamOmitField
		@JsonIgnore
		private final boolean comment;

		/** Main constructor; bit 1 of the raw style flags means bold, bit 2 italic */
		private TokenStyle(ImmutablePair<Color, Integer> style, boolean identifier, boolean delimiter, boolean comment) {
			// For example, raw flags 3 give bold and italic, 1 gives bold only, and 0 gives
			// neither.
			this(style.getFirst(), (style.getSecond() & 1) != 0, (style.getSecond() & 2) != 0,
					identifier, delimiter, comment);
		}

		/** Constructor for the JavaScript interop (we can't handle Colors easily) */
		@JsonCreator
		private TokenStyle(@JsonProperty("color") String rawColor, @JsonProperty("bold") boolean bold,
				@JsonProperty("italic") boolean italic, @JsonProperty("identifier") boolean identifier,
				@JsonProperty("delimiter") boolean delimiter) {
			// comment is never serialized, so styles created from JSON always have comment set to
			// false.
			this(ColorUtils.fromString(rawColor), bold, italic, identifier, delimiter, false);
		}

		/** Constructor for making a new token style */
		private TokenStyle(Color color, boolean bold, boolean italic, boolean identifier, boolean delimiter,
				boolean comment) {
			this.color = color;
			this.bold = bold;
			this.italic = italic;
			this.identifier = identifier;
			this.delimiter = delimiter;
			this.comment = comment;
		}

		@Override
		public int hashCode() {
			// comment takes part in equality even though it is not serialized; insertScannerTokens
			// relies on this to keep comment styles apart when deduplicating.
			return Objects.hash(color, bold, italic, identifier, delimiter, comment);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TokenStyle)) {
				return false;
			}

			TokenStyle other = (TokenStyle) obj;
			return bold == other.bold && italic == other.italic && identifier == other.identifier
					&& Objects.equals(color, other.color) && delimiter == other.delimiter && comment == other.comment;
		}
	}

	/**
	 * Adds the given location as code link for the token at the given offset.
	 */
	public void mapTokenToFile(IToken token, String uniformPath, int line) {
		// Offsets are -1, and the location spans only the given line.
		codeLinks.put(token.getOffset(), new TextRegionLocation(uniformPath, uniformPath, -1, -1, line, line));
	}

	/**
	 * Adds the given location as code link for the token at the given offset.
	 */
	public void mapTokenToLocation(int rawStartOffset, ElementLocation location) {
		codeLinks.put(rawStartOffset, location);
	}

	/**
	 * Interface for a function that extracts links from comment text segments.
	 */
	public static interface ICommentPartLinker<X extends Exception> {
		/**
		 * Returns the information describing a link found in the given comment text, possibly containing the rest of
		 * the comment for sliced comments (containing one comment-syntax part). If the comment piece doesn't contain a
		 * link, an empty optional must be returned.
		 * 
		 * @param commentText
		 *            the text of this comment piece
		 * 
		 * @throws X
		 *             if the linker handles links in a way that may crash.
		 */
		Optional<CommentPartLink> extractLink(String commentText) throws X;
	}

	/** Pointer to a snippet located withint a comment (or another region of the text) */
	public static class CommentPartLink {
		/**
		 * Offset in the comment piece at which the link starts (inclusive) (0-based). This constraint allows chaining
		 * the link description when slicing comments.
		 */
		private final int start;

		/**
		 * Offset in the comment piece immediately after the link ends (exclusive). This is the next offset that should
		 * be considered after extracting this link.
		 */
		private final int end;

		/**
		 * The link target. This does not need to match the range [start, end] - it may be larger or smaller, depending
		 * on the link type.
		 */
		private final ElementLocation linkLocation;

		public CommentPartLink(int start, int end, ElementLocation linkLocation) {
			// The link must cover at least one character, so the loop in handleCommentToken always
			// advances.
			CCSMAssert.isTrue(start < end, "Start must be less than end!");
			this.start = start;
			this.end = end;
			this.linkLocation = linkLocation;
		}
	}

	/**
	 * <p>
	 * Entry point to iterate through all tokens of the given element and map each comment token to linked snippets,
	 * provided by the given {@link ICommentPartLinker}:
	 * </p>
	 * <ul>
	 * <li>If the token is part of a comment piece but not linked (or the part before/after the linked comment portion),
	 * it remains the same as before and won't be linkable.</li>
	 * <li>If the token comment and actually contains a link, the token is <b>split</b> into two or several tokens which
	 * are individually linkable. Thus, a code linker should always be invoked <b>after</b> {@link #mapCommentParts} for
	 * extracting links in other parts of the text.</li>
	 * </ul>
	 * <p>
	 * If this is executed several times, the second pass will again find corresponding pieces of comment text. This is
	 * all right and can be used to check for several possibly overlapping link contexts, e.g. code and URLs. The
	 * {@link ICommentPartLinker} should ensure that different link contexts exist in non-overlapping parts of the
	 * comment and search the comment from beginning to end, regardless of what was linked before.
	 * </p>
	 */
	public <X extends Exception> void mapCommentParts(ICommentPartLinker<X> linker) throws X {
		// The list is rebuilt from a copy because handleCommentToken appends to tokens; the order
		// of the triples is preserved.
		List<Integer> tokensCopy = new ArrayList<>(tokens);
		tokens.clear();

		for (int i = 0; i < tokensCopy.size(); i += 3) {
			int start = tokensCopy.get(i);
			int end = tokensCopy.get(i + 1);
			int styleIndex = tokensCopy.get(i + 2);

			if (styles.get(styleIndex).comment) {
				handleCommentToken(linker, start, end, styleIndex);
			} else {
				tokens.add(start);
				tokens.add(end);
				tokens.add(styleIndex);
			}
		}
	}

	/**
	 * Maps the given comment offsets to links. If the comment part contains a link, this will result in split style
	 * tokens. Otherwise, the new token range will simply contain one element.
	 */
	private <X extends Exception> void handleCommentToken(
			ICommentPartLinker<X> linker, int start, int end, int styleIndex) throws X {
		// The end offset is inclusive, hence the +1.
		String commentText = getText().substring(start, end + 1);

		while (start <= end) {
			Optional<CommentPartLink> link = linker.extractLink(commentText);
			if (!link.isPresent()) {
				break;
			}

			// For example, for a comment from 10 to 29 and a link from 4 to 9, this adds plain
			// text 10–13, linked text 14–18 and the code link at 14, then continues at 19.
			if (link.get().start > 0) {
				tokens.add(start);
				tokens.add(start + link.get().start - 1);
				tokens.add(styleIndex);
			}
			tokens.add(start + link.get().start);
			tokens.add(start + link.get().end - 1);
			tokens.add(getHighlightedStyleIndex(styleIndex));
			mapTokenToLocation(start + link.get().start, link.get().linkLocation);
			// The remaining text is cut by the same amount, so link offsets stay relative to the
			// current start.
			start += link.get().end;
			commentText = commentText.substring(link.get().end);
		}

		// Adds the unlinked tail after the last link, or the whole comment if there was no link.
		if (start <= end) {
			tokens.add(start);
			tokens.add(end);
			tokens.add(styleIndex);
		}
	}
}
