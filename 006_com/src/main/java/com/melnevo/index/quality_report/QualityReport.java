package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A quality report describing the current quality of a system at a defined point in the system's history.
 */
@ExportToTypeScript
public class QualityReport extends QualityArtifactDescriptor {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw list type so Jackson and callers can hold slides of any parameter type; insertion order
	 * is the slide order.
	 */
	@JsonProperty("slides")
	private final List<ReportSlideBase> slides = new ArrayList<>();

	/**
	 * Slides are not a creator parameter; Jackson fills the final list through the field after
	 * construction.
	 */
	@JsonCreator
	public QualityReport(
			@JsonProperty(METAINFO_PROPERTY_NAME) QualityArtifactMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) QualityArtifactProfile qualityArtifactProfile
	) {
		super(metaInfo, qualityArtifactProfile);
	}

	/**
	 * Add a slide to the end of the report
	 */
	public void addSlide(ReportSlideBase<?, ?> slide) {
		slides.add(slide);
	}

	/**
	 * Add a slide to the report at the given index.
	 */
	public void insertSlide(ReportSlideBase<?, ?> slide, int index) {
		// Index must lie from 0 to the slide count, otherwise List.add throws
		// IndexOutOfBoundsException.
		slides.add(index, slide);
	}

	/**
	 * Sets the given slide at the slide with the same id
	 */
	public void setReportSlide(String targetSlideId, ReportSlideBase<?, ?> newSlide) {
		int slideIndex = getSlideIndex(targetSlideId);
		// Replacing a slide that does not exist is treated as a programming error, unlike
		// removeSlide, which ignores unknown ids.
		CCSMAssert.isFalse(slideIndex == -1, "Could not find slide with id '" + targetSlideId + "'");
		slides.set(slideIndex, newSlide);
	}

	/**
	 * Remove the slide with the given id from the report.
	 */
	public void removeSlide(String slideId) {
		int slideIndex = getSlideIndex(slideId);
		if (slideIndex > -1) {
			slides.remove(slideIndex);
		}
	}

	/**
	 * Returns the current index of the slide in the report that matches the given id or -1 if no such slide can be
	 * found.
	 */
	public int getSlideIndex(String targetSlideId) {
		// Returns the first match only, so with duplicate ids later slides with the same id are
		// never addressed.
		return CollectionUtils.indexOfFirstMatch(slides, slide -> targetSlideId.equals(slide.getId()));
	}

	@Override
	public int hashCode() {
		// Uses only the slide count, not the slides, so reports with equal meta info, profile and
		// the same number of different slides compare equal.
		return Objects.hash(getQualityArtifactProfile(), getMetaInfo(), slides.size());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		QualityReport other = (QualityReport) obj;
		return Objects.equals(getMetaInfo(), other.getMetaInfo()) &&
				Objects.equals(getQualityArtifactProfile(), other.getQualityArtifactProfile()) &&
				Objects.equals(slides.size(), other.slides.size());
	}

	/**
	 * Returns the live list; changes by callers change the report.
	 */
	public List<ReportSlideBase> getSlides() {
		return slides;
	}
}
