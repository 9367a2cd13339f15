/*
 * A quality report: the descriptor's meta info and profile, plus a list of slides kept in the
 * order they were added. It is built from JSON through the inherited property names.
 */
package com.melnevo.index.quality_report;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

@ExportToJavaScript
public class QualityReport extends QualityReportDescriptor {

	@ExportAsType("!Array<!ts.data.ReportSlideBase>")
	private final List<ReportSlideBase> slides = new ArrayList<>();

	@JsonCreator
	public QualityReport(
			@JsonProperty(METAINFO_PROPERTY_NAME) ReportMetaInfo metaInfo,
			@JsonProperty(REPORT_PROFILE_PROPERTY_NAME) ReportProfile reportProfile
	) {
		super(metaInfo, reportProfile);
	}

	public void addSlide(ReportSlideBase slide) {
		slides.add(slide);
	}

	/**
	 * Hashes the same three values that equals compares, keeping the two consistent.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getReportProfile(), getMetaInfo(), slides.size());
	}

	/**
	 * Compares meta info, profile and slide count only, not slide contents. The getClass check
	 * means a subclass instance never equals a QualityReport.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QualityReport other = (QualityReport) obj;
		return Objects.equals(getMetaInfo(), other.getMetaInfo()) && Objects
				.equals(getReportProfile(), other.getReportProfile()) && Objects
				.equals(slides.size(), other.slides.size());
	}
}
