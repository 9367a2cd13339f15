/*
 * Holds a quality artifact's optional notes text next to the meta info and profile kept by the
 * superclass. Jackson builds instances from the metaInfo, qualityArtifactProfile and notes keys,
 * and a copy constructor rebuilds one from another. Notes is the only state that can change after
 * construction, and both equals and hashCode compare it with meta info and profile.
 */
package com.melnevo.index.quality_report.retrospective;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.quality_report.QualityArtifactDescriptor;
import com.melnevo.index.quality_report.QualityArtifactMetaInfo;
import com.melnevo.index.quality_report.QualityArtifactProfile;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Holds the notes of a retrospective. */
@ExportToTypeScript
public class Retrospective extends QualityArtifactDescriptor {

	/** Serialization version ID. */
	private static final long serialVersionUID = 1;
	/**
	 * Shared by the field annotation and the creator parameter, so notes is read and written under
	 * one JSON key.
	 */
	private static final String PROPERTY_NOTES = "notes";

	/** Free text that a reviewer can use for their feedback. */
	@JsonProperty(PROPERTY_NOTES)
	private @Nullable String notes;

	@JsonCreator
	public Retrospective(@JsonProperty("metaInfo") QualityArtifactMetaInfo metaInfo,
			@JsonProperty("qualityArtifactProfile") QualityArtifactProfile qualityArtifactProfile,
			@JsonProperty(PROPERTY_NOTES) @Nullable String notes) {
		super(metaInfo, qualityArtifactProfile);
		this.notes = notes;
	}

	/** Copy constructor. */
	public Retrospective(Retrospective retrospective) {
		// Passes on the very objects the source's getters return, so both instances refer to the
		// same meta info and profile.
		super(retrospective.getMetaInfo(), retrospective.getQualityArtifactProfile());
		this.notes = retrospective.notes;
	}

	public @Nullable String getNotes() {
		return notes;
	}

	public void setNotes(@Nullable String notes) {
		this.notes = notes;
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so equal instances hash alike.
		return Objects.hash(getQualityArtifactProfile(), getMetaInfo(), notes);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Comparing runtime classes means a subclass instance never equals a plain Retrospective,
		// even with identical values.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		Retrospective other = (Retrospective) obj;
		return Objects.equals(getMetaInfo(), other.getMetaInfo())
				&& Objects.equals(getQualityArtifactProfile(), other.getQualityArtifactProfile())
				&& Objects.equals(notes, other.notes);
	}
}
