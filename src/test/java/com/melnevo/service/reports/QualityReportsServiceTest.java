/*
 * Serializes a quality report holding one slide to JSON with the service's static helpers and
 * parses it back, checking that the slide list survives the round trip with its type id.
 */
package com.melnevo.service.reports;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import com.melnevo.index.quality_report.QualityReport;
import com.melnevo.index.quality_report.ReportMetaInfo;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.ReportProfile.EReportBaselineType;
import com.melnevo.index.quality_report.ReportProfile.ReportPointInTime;
import com.melnevo.index.quality_report.ReportSlideBase;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;

/** Tests the JSON form in which the quality-reports service reads and answers reports. */
class QualityReportsServiceTest {

	/** A report read back from the service's JSON keeps its slides with their types. */
	@Test
	void reportJsonKeepsSlides() throws Exception {
		// Meta info plus a profile comparing timestamp 10 with timestamp 20 on branch main of
		// project shop; only the slide list is checked afterwards.
		QualityReport report = new QualityReport(new ReportMetaInfo("1", "Release 1", 100, "admin", null),
				new ReportProfile("default", new ReportPointInTime(EReportBaselineType.TIMESTAMP, 10, null),
						new ReportPointInTime(EReportBaselineType.TIMESTAMP, 20, null),
						new ProjectBranchPath("shop", "", "main")));
		report.addSlide(new MetricBarChartSlide());

		QualityReport read = QualityReportsService
				.deserializeReportFromJson(QualityReportsService.serializeReportToJson(report));
		// The expected id differs from the class name, so the assertion pins the id the slide
		// reports rather than its Java class.
		assertThat(read.getSlides()).extracting(ReportSlideBase::getTypeId).containsExactly("METRIC_ASSESSMENT");
	}
}
