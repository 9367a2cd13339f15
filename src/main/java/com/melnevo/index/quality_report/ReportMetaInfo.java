package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * An object containing various meta information describing a quality report.
 */
@ExportToJavaScript
public class ReportMetaInfo implements Serializable {

	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/** JSON property name of the ID. */
	private static final String PROPERTY_ID = "id";

	/** JSON property name of the name. */
	private static final String PROPERTY_NAME = "name";

	/** JSON property name of the timestamp. */
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";

	/** JSON property name of the author. */
	private static final String PROPERTY_AUTHOR = "author";

	/** JSON property name of the comment. */
	private static final String PROPERTY_COMMENT = "comment";

	/** The ID of this report. */
	@Nullable
	@JsonProperty(PROPERTY_ID)
	private String id;

	/** The name of this report. */
	@JsonProperty(PROPERTY_NAME)
	private final String name;

	/** The creation timestamp of this report. */
	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;

	/** The author, i.e., the creating user. */
	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;

	/** An optional comment provided on creation. */
	@Nullable
	@JsonProperty(PROPERTY_COMMENT)
	private final String comment;

	/**
	 * @param id                the ID of this report
	 * @param name              the name of this report
	 * @param creationTimestamp the creation timestamp of this report
	 * @param author            the author, i.e., the creating user
	 * @param comment           an optional comment provided on creation
	 */
	@JsonCreator
	public ReportMetaInfo(
			@JsonProperty(PROPERTY_ID) String id,
			@JsonProperty(PROPERTY_NAME) String name,
			@JsonProperty(PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(PROPERTY_AUTHOR) String author,
			@Nullable @JsonProperty(PROPERTY_COMMENT) String comment) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.author = author;
		this.comment = comment;
	}

	/** @return the name of this report */
	public String getName() {
		return name;
	}

	/** Sets the id */
	public void setId(@Nonnull String id) {
		this.id = id;
	}

	/** @return the ID of this report */
	public @Nullable String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				id, 
				name,
				creationTimestamp,
				author,
				comment);
	}

	/** @return the author, i.e., the creating user */
	public String getAuthor() {
		return author;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ReportMetaInfo)) {
			return false;
		}
		ReportMetaInfo other = (ReportMetaInfo) obj;
		return Objects.equals(id, other.id)
				&& Objects.equals(name, other.name)
				&& Objects.equals(creationTimestamp, other.creationTimestamp)
				&& Objects.equals(author, other.author) 
				&& Objects.equals(comment, other.comment);
	}

}
