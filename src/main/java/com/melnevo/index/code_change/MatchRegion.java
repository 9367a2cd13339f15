package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A region of a file (a whole file, or a method, see {@link MethodMatchRegion}) that is matched between two versions
 * of the code, so that its last change timestamp can be carried over from its match in the old version, or set to the
 * current timestamp if it changed essentially. The content of the region ({@link MatchRegionContent}) is kept only in
 * memory and stored separately.
 */
public class MatchRegion extends OffsetBasedRegion {

	private static final long serialVersionUID = 1L;

	/** Separates the uniform path and the name of the region in qualified names. */
	protected static final String QUALIFIED_NAME_SEPARATOR = "#";

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The name of the region, unique within its file as far as possible. */
	private final String name;

	/** The uniform path of the file before it was renamed in the analyzed commit, or {@code null}. */
	private final String originPath;

	/** The language of the file. */
	private final ELanguage language;

	/** Hash of the content. */
	private final String contentHash;

	/** Timestamp of the last essential change of the region. */
	private long lastChangeTimestamp;

	/** The region this one is matched to (in the other version), or {@code null}. */
	private MatchRegion match;

	/** The content, if loaded. */
	private transient MatchRegionContent content;

	/**
	 * Creates the region of a whole file.
	 *
	 * @param lastChangeTimestamp
	 *            timestamp of the last change of the region.
	 * @param originPath
	 *            the path of the file before it was renamed in the analyzed commit, or {@code null}.
	 */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo element, String originPath) {
		this(lastChangeTimestamp, element.getUniformPath(), 0, Math.max(0, element.getText().length() - 1),
				UniformPath.parse(element.getUniformPath()).getLastSegment(), originPath, element.getLanguage(),
				new MatchRegionContent(new ArrayList<>(element.getTokens()), element.getLanguage()));
	}

	/** Constructor. */
	protected MatchRegion(long lastChangeTimestamp, String uniformPath, int startOffset, int endOffset, String name,
			String originPath, ELanguage language, MatchRegionContent content) {
		super(startOffset, endOffset);
		this.lastChangeTimestamp = lastChangeTimestamp;
		this.uniformPath = uniformPath;
		this.name = name;
		this.originPath = originPath;
		this.language = language;
		this.content = content;
		this.contentHash = content.calculateContentHash();
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the simple name of the region (e.g. the method name). */
	public String getSimpleName() {
		return name;
	}

	/** Returns the name of the region qualified with the uniform path of its file. */
	public String getQualifiedName() {
		return uniformPath + QUALIFIED_NAME_SEPARATOR + name;
	}

	/** Returns whether the file was renamed in the analyzed commit. */
	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/** Returns the name of the region qualified with the path of its file before the rename, or {@code null}. */
	public String getOriginQualifiedName() {
		if (originPath == null) {
			return null;
		}
		return originPath + QUALIFIED_NAME_SEPARATOR + name;
	}

	/** Returns the language of the file. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the hash of the content. */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns whether the content is loaded. */
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the content, or {@code null} if it is not loaded. */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Sets the (loaded) content. */
	public void setContent(MatchRegionContent content) {
		this.content = content;
	}

	/** Returns the timestamp of the last essential change of the region. */
	public long getLastChangeTimestamp() {
		return lastChangeTimestamp;
	}

	/** Sets the timestamp of the last essential change of the region. */
	public void setLastChangeTimestamp(long lastChangeTimestamp) {
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	/** Returns the timestamp of the last essential change of the match. The region must be matched. */
	public long getLastChangeTimestampOfMatch() {
		return match.getLastChangeTimestamp();
	}

	/** Returns whether the region is matched. */
	public boolean isMatched() {
		return match != null;
	}

	/** Returns the region this one is matched to, or {@code null}. */
	public MatchRegion getMatch() {
		return match;
	}

	/** Matches this region and the given one with each other. */
	public void match(MatchRegion other) {
		this.match = other;
		other.match = this;
	}

	/**
	 * Returns whether the region is not at the place of its match (other file or offsets), which includes having no
	 * match: a new region then was added, an old one removed.
	 */
	public boolean hasMoved() {
		return !equals(match);
	}

	/**
	 * Returns whether the content of the region is to be kept with the unmatched regions (in the temporary data
	 * index): it is loaded and the region is still unmatched, so that a later run can match it.
	 */
	public boolean shouldBePersisted() {
		return hasContent() && !isMatched();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && uniformPath.equals(((MatchRegion) other).uniformPath);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + uniformPath.hashCode();
	}

	@Override
	public String toString() {
		return getQualifiedName() + super.toString();
	}
}
