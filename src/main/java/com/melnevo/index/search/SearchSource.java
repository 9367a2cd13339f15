package com.melnevo.index.search;

import java.util.Objects;

/** The source of search tokens: its kind and name (e.g. the uniform path of a file or an issue id). */
public class SearchSource {

	/** The kind of the source. */
	private final ESearchTokenSourceType sourceType;

	/** The name of the source. */
	private final String sourceName;

	/** Constructor. */
	public SearchSource(ESearchTokenSourceType sourceType, String sourceName) {
		this.sourceType = sourceType;
		this.sourceName = sourceName;
	}

	/** Returns the kind of the source. */
	public ESearchTokenSourceType getSourceType() {
		return sourceType;
	}

	/** Returns the name of the source. */
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof SearchSource)) {
			return false;
		}
		SearchSource source = (SearchSource) other;
		return sourceType == source.sourceType && sourceName.equals(source.sourceName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sourceType, sourceName);
	}

	@Override
	public String toString() {
		return sourceType + ":" + sourceName;
	}
}
