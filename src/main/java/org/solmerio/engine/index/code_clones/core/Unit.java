package org.solmerio.engine.index.code_clones.core;

/**
 * A unit of clone detection: a normalized piece of an element (usually a statement). Two units are equal if their
 * normalized content is equal. Offsets refer to the filtered text of the element; the end offset is inclusive.
 */
public class Unit {

	/** The offset of the first character in the filtered text. */
	private final int filteredStartOffset;

	/** The offset of the last character in the filtered text. */
	private final int filteredEndOffset;

	/** The uniform path of the element the unit belongs to. */
	private final String elementUniformPath;

	/** The normalized content, which decides equality. */
	private final String content;

	/** The content before normalization. */
	private final String unnormalizedContent;

	/** The index of the unit in the element (0-based). */
	private final int indexInElement;

	/** Creates a unit whose unnormalized content is its content. */
	public Unit(int filteredStartOffset, int filteredEndOffset, String elementUniformPath, String content,
			int indexInElement) {
		this(filteredStartOffset, filteredEndOffset, elementUniformPath, content, content, indexInElement);
	}

	/** Constructor. */
	public Unit(int filteredStartOffset, int filteredEndOffset, String elementUniformPath, String content,
			String unnormalizedContent, int indexInElement) {
		this.filteredStartOffset = filteredStartOffset;
		this.filteredEndOffset = filteredEndOffset;
		this.elementUniformPath = elementUniformPath;
		this.content = content;
		this.unnormalizedContent = unnormalizedContent;
		this.indexInElement = indexInElement;
	}

	/** Returns the offset of the first character in the filtered text. */
	public int getFilteredStartOffset() {
		return filteredStartOffset;
	}

	/** Returns the offset of the last character in the filtered text. */
	public int getFilteredEndOffset() {
		return filteredEndOffset;
	}

	/** Returns the uniform path of the element the unit belongs to. */
	public String getElementUniformPath() {
		return elementUniformPath;
	}

	/** Returns the normalized content. */
	public String getContent() {
		return content;
	}

	/** Returns the content before normalization. */
	public String getUnnormalizedContent() {
		return unnormalizedContent;
	}

	/** Returns the index of the unit in the element (0-based). */
	public int getIndexInElement() {
		return indexInElement;
	}

	/**
	 * Returns whether the unit was not taken from the text but inserted (e.g. as separator); such units never
	 * belong to a clone.
	 */
	public boolean isSynthetic() {
		return false;
	}

	/** Units are equal if their normalized contents are. */
	@Override
	public boolean equals(Object other) {
		return other instanceof Unit && content.equals(((Unit) other).content);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return content.hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return content;
	}
}
