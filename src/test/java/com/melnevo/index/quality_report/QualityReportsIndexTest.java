package com.melnevo.index.quality_report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.index.quality_report.ReportProfile.EReportBaselineType;
import com.melnevo.index.quality_report.ReportProfile.ReportPointInTime;
import com.melnevo.index.quality_report.slides.MetricBarChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters;

/** Tests storing quality reports with their slides in the {@link QualityReportsIndex}. */
class QualityReportsIndexTest {

	/**
	 * A stored report is read back by its id with its slides in order, their types and their parameters; a removed
	 * report is gone.
	 */
	@Test
	void storesReportWithSlides() throws Exception {
		QualityReportsIndex index = new QualityReportsIndex(new InMemoryStore());
		// On an empty index the generated id is "1", which is why the report is read back under
		// "1".
		QualityReport report = createReport(index.generateIdForNewReport());
		report.addSlide(new MetricBarChartSlide());
		report.addSlide(new SystemQualityOverviewSlide());
		index.storeReport(report);

		QualityReport stored = index.getQualityReport("1");
		// Compares the whole report read back with the one stored, not just its id.
		assertEquals(report, stored);
		assertEquals(List.of("METRIC_ASSESSMENT", "SYSTEM_QUALITY_OVERVIEW"),
				stored.getSlides().stream().map(ReportSlideBase::getTypeId).toList());
		// Slides keep the order they were added in, so index 1 is the SystemQualityOverviewSlide
		// and index 0 the MetricBarChartSlide.
		SystemQualityOverviewSlideParameters parameters = (SystemQualityOverviewSlideParameters) stored.getSlides()
				.get(1).getSlideParameters();
		assertEquals(SystemQualityOverviewSlide.DEFAULT_SLIDE_TITLE, parameters.getSlideTitle());
		assertEquals(5, parameters.getParameterDescriptors().size());
		assertEquals(List.of("Files"), ((MetricBarChartSlide.MetricBarChartSlideParameters) stored.getSlides().get(0)
				.getSlideParameters()).getMetricNames());

		index.removeReport(stored);
		assertNull(index.getQualityReport("1"));
	}

	/** A new report gets the id after the number of reports, or the next free id if that one is taken. */
	@Test
	void generatesFreeIds() throws Exception {
		// Worked ids: with no reports the id is "1". After storing "2" there is one report, but
		// "2" is taken, so the id is "3". With "2", "3" and "7" stored, the count is 3 and "4" is
		// free.
		QualityReportsIndex index = new QualityReportsIndex(new InMemoryStore());
		assertEquals("1", index.generateIdForNewReport());
		index.storeReport(createReport("2"));
		assertEquals("3", index.generateIdForNewReport());
		index.storeReport(createReport("3"));
		index.storeReport(createReport("7"));
		assertEquals("4", index.generateIdForNewReport());

		PairList<String, QualityReport> reports = index.getQualityReports();
		assertEquals(3, reports.size());
		// Reports are paired with their ids; the id list finds the report stored as "7".
		assertEquals("7", reports.getSecond(reports.getFirstList().indexOf("7")).getMetaInfo().getId());
	}

	/** Creates a report without slides with the given id. */
	private static QualityReport createReport(String id) {
		// Only the id and the title built from it vary; the profile is the same for every report.
		return new QualityReport(new ReportMetaInfo(id, "Release " + id, 100, "admin", null),
				new ReportProfile("default", new ReportPointInTime(EReportBaselineType.TIMESTAMP, 10, null),
						new ReportPointInTime(EReportBaselineType.TIMESTAMP, 20, null),
						new ProjectBranchPath("shop", "", "main")));
	}
}
