package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Meta information about a quality report or baseline
 */
@ExportToTypeScript
public class QualityArtifactMetaInfo implements Serializable {

	/**
	 * Instances are Java-serialized into the index, so changing fields needs care with this
	 * version number.
	 */
	private static final long serialVersionUID = 1L;

	private static final String PROPERTY_ID = "id";
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_CREATION_TIMESTAMP = "creationTimestamp";
	private static final String PROPERTY_AUTHOR = "author";
	private static final String PROPERTY_COMMENT = "comment";
	/**
	 * The type is serialized but not part of equals or hashCode.
	 */
	private static final String PROPERTY_QUALITY_ARTIFACT_TYPE = "type";
	/** Unique id of the quality artifact */
	@JsonProperty(PROPERTY_ID)
	private @Nullable String id;
	/** Title of the quality artifact */
	@JsonProperty(PROPERTY_NAME)
	private final String name;
	/** UNIX-like timestamp when the quality artifact was created */
	@JsonProperty(PROPERTY_CREATION_TIMESTAMP)
	private final long creationTimestamp;
	/** Author of the quality artifact */
	@JsonProperty(PROPERTY_AUTHOR)
	private final String author;
	/** Optional comment describing the quality artifact */
	@JsonProperty(PROPERTY_COMMENT)
	private final @Nullable String comment;
	/** The type of the quality artifact */
	@JsonProperty(PROPERTY_QUALITY_ARTIFACT_TYPE)
	private final String type;

	/**
	 * The id parameter may be null for artifacts not yet stored; storeQualityArtifactWithNewId
	 * fills it in later.
	 */
	@JsonCreator
	public QualityArtifactMetaInfo(
			@JsonProperty(value = PROPERTY_ID) String id,
			@JsonProperty(value = PROPERTY_NAME) String name,
			@JsonProperty(value = PROPERTY_CREATION_TIMESTAMP) long creationTimestamp,
			@JsonProperty(value = PROPERTY_AUTHOR) String author,
			@JsonProperty(value = PROPERTY_COMMENT) @Nullable String comment,
			@JsonProperty(value = PROPERTY_QUALITY_ARTIFACT_TYPE) String type
	) {
		this.id = id;
		this.name = name;
		this.creationTimestamp = creationTimestamp;
		this.author = author;
		this.comment = comment;
		this.type = type;
	}

	/** Return the name of the quality artifact */
	public String getName() {
		return name;
	}

	/**
	 * Sets the ID of this artifact. Must only be called once when the artifact is stored in the index.
	 */
	public void setId(@NonNull String id) {
		// The only mutable field; the index sets it right before writing the artifact.
		this.id = id;
	}

	/** Returns the ID of this artifact */
	public @Nullable String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// Must use the same fields as equals; type is left out of both, so artifacts differing
		// only in type compare equal.
		return Objects.hash(id, name, creationTimestamp, author, comment);
	}

	/** @return Returns the author of the quality artifact. */
	public String getAuthor() {
		return author;
	}

	/** Returns the type of this artifact. */
	public String getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof QualityArtifactMetaInfo other)) {
			return false;
		}
		// Objects.equals on the long timestamp boxes both values, which compares them numerically.
		return Objects.equals(id, other.id) &&
				Objects.equals(name, other.name) &&
				Objects.equals(creationTimestamp, other.creationTimestamp) &&
				Objects.equals(author, other.author) &&
				Objects.equals(comment, other.comment);
	}
}
