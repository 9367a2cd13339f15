/*
 * Immutable, JSON-mapped meta information of a quality report: id, name, creation timestamp,
 * author and an optional comment. The id is what QualityReportsIndex uses as the storage key.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class ReportMetaInfo implements Serializable {

	/**
	 * Each constant names both a field's JSON key and the matching creator parameter, which keeps
	 * the two in step.
	 */
	private static final String PROPERTY_ID = "id";
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";
	private static final String PROPERTY_AUTHOR = "author";
	private static final String PROPERTY_COMMENT = "comment";

	@JsonProperty(PROPERTY_ID)
	public final String id;

	@JsonProperty(PROPERTY_NAME)
	public final String name;

	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	public final long creationTimestamp;
	@JsonProperty(PROPERTY_AUTHOR)
	public final String author;
	/**
	 * May be null; equals and hashCode treat two null comments as equal.
	 */
	@Nullable
	@JsonProperty(PROPERTY_COMMENT)
	public final String comment;

	@JsonCreator
	public ReportMetaInfo(
			@JsonProperty(PROPERTY_ID) String id,
			@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(PROPERTY_AUTHOR) String author,
			@Nullable @JsonProperty(PROPERTY_COMMENT) String comment
	) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.author = author;
		this.comment = comment;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, creationTimestamp, author, comment);
	}

	/**
	 * Compares all five fields. The instanceof check lets a subclass with the same values count as
	 * equal, and the long timestamp is boxed for Objects.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof ReportMetaInfo)) {
			return false;
		}

		ReportMetaInfo other = (ReportMetaInfo) obj;

		return Objects.equals(id, other.id) && Objects.equals(name, other.name) && Objects
				.equals(creationTimestamp, other.creationTimestamp) && Objects.equals(author, other.author) && Objects
				.equals(comment, other.comment);
	}
}
