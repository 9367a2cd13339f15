package com.melnevo.index.tracking.algorithm;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * The smallest piece of an element's content that finding tracking compares: a statement (a run of tokens) or a word
 * of a comment. Units are equal if their contents are equal, regardless of their offsets, so that diffs of unit lists
 * find moved code.
 */
public class TrackedUnit {

	/** Separates the token texts in the content of a statement unit. */
	private static final String TOKEN_SEPARATOR = " ";

	/** The textual content of the unit. */
	private final String content;

	/** The fragments of the content (token texts or the single word), compared by approximate matching. */
	private final List<String> contentFragments;

	/** The offset of the first character of the unit. */
	private final int startOffset;

	/** The offset of the last character of the unit (inclusive). */
	private final int endOffset;

	/** Creates a unit with the given content and offsets (the end offset is inclusive). */
	public TrackedUnit(String content, int startOffset, int endOffset) {
		this.content = content;
		this.contentFragments = Collections.singletonList(content);
		this.startOffset = startOffset;
		this.endOffset = endOffset;
	}

	/** Creates a unit for the given non-empty list of tokens, which make up a statement. */
	public TrackedUnit(List<IToken> tokens) {
		CCSMAssert.isFalse(tokens.isEmpty(), "A unit needs at least one token.");
		List<String> fragments = new ArrayList<>(tokens.size());
		for (IToken token : tokens) {
			fragments.add(token.getText());
		}
		this.contentFragments = Collections.unmodifiableList(fragments);
		this.content = String.join(TOKEN_SEPARATOR, fragments);
		this.startOffset = tokens.get(0).getOffset();
		// the token's end offset points behind the token
		this.endOffset = tokens.get(tokens.size() - 1).getEndOffset() - 1;
	}

	/** Returns the textual content. */
	public String getContent() {
		return content;
	}

	/** Returns the fragments of the content: the token texts of a statement, or the word itself. */
	public List<String> getContentFragments() {
		return contentFragments;
	}

	/** Returns the offset of the first character. */
	public int getStartOffset() {
		return startOffset;
	}

	/** Returns the offset of the last character (inclusive). */
	public int getEndOffset() {
		return endOffset;
	}

	/** Units are equal if their contents are. */
	@Override
	public boolean equals(Object other) {
		return other instanceof TrackedUnit && content.equals(((TrackedUnit) other).content);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return content.hashCode();
	}

	/** Returns the content with the offsets. */
	@Override
	public String toString() {
		return content + " [" + startOffset + "-" + endOffset + "]";
	}
}
