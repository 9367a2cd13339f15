package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * A quality report consisting of its descriptive data and a list of slides.
 */
@ExportToJavaScript
public class QualityReport extends QualityReportDescriptor {
	
	/** Serial version UID for serialization. */
	private static final long serialVersionUID = 1L;

	/**
	 * Slides of this report, exported to JavaScript with ReportSlideBase as the
	 * common base type.
	 */
	@ExportAsType("!Array<!ts.data.ReportSlideBase>")
	@JsonProperty("slides")
	private final List<ReportSlideBase> slides = new ArrayList<>();
	
	/**
	 * @param metaInfo meta information about the contained report
	 * @param reportProfile the profile with the report start/end config
	 */
	@JsonCreator
	public QualityReport(
			@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile) {
		super(metaInfo, reportProfile);
	}
	
	/** Add a {@link ReportSlideBase} to this {@link QualityReport}. */
	public void addSlide(ReportSlideBase slide) {
		slides.add(slide);
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				getReportProfile(), 
				getMetaInfo(),
				slides.size());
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
		return Objects.equals(getMetaInfo(), other.getMetaInfo())
				&& Objects.equals(getReportProfile(), other.getReportProfile())
				/* Slide contents are not compared, only the number of slides. */
				&& Objects.equals(slides.size(), other.slides.size());
	}
	
	/** @return slides of this report */
	public List<ReportSlideBase> getSlides() {
		return slides;
	}

	
}
