/*
 * Flattens grouped metric assessments into CSV rows that match a fixed thirteen-column header. The
 * export service builds it with the computed groups and passes createCsvData as the writer
 * callback. That method writes the header, then one row per metric, in group order. Each row is
 * built by helpers that each append a fixed number of cells, and an assertion checks the row width
 * against the header.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.supercsv.io.CsvListWriter;

/** Prepares the CSV export data & adds data to the CSV writer */
public class MetricAssessmentCsvConverter {

	/**
	 * Column order here must match the order in which createCsvRowValueList and its helpers append
	 * cells, or values land under the wrong headings.
	 */
	private static final String[] HEADER = new String[] { "Group Name", "Display Name", "Metric Name", "Value Type",
			"Value", "Ratio Green", "Ratio Yellow", "Ratio Red", "Threshold Yellow", "Threshold Red", "Rating", "Trend",
			"Sub Path" };

	private List<GroupAssessment> assessmentResult;

	public MetricAssessmentCsvConverter(List<GroupAssessment> assessmentResult) {
		this.assessmentResult = assessmentResult;
	}

	/**
	 * The header is written once before any row. A group without metrics adds no rows, and an
	 * empty result gives a header-only file.
	 */
	public void createCsvData(CsvListWriter csvWriter) throws IOException {
		csvWriter.writeHeader(createHeader());
		for (GroupAssessment groupAssessment : assessmentResult) {
			for (MetricAssessment metricAssessment : groupAssessment.getMetrics()) {
				List<Object> rowData = createCsvRowValueList(metricAssessment, groupAssessment);
				csvWriter.write(rowData);
			}
		}
	}

	/** Returns the header for the generated .csv file */
	private static String[] createHeader() {
		return HEADER;
	}

	/** Creates the data for a csv export of the metric assessment */
	private static List<Object> createCsvRowValueList(MetricAssessment metricAssessment,
			GroupAssessment metricAssessmentGroup) {
		List<Object> rowData = new ArrayList<>();
		rowData.add(metricAssessmentGroup.getName());
		rowData.add(metricAssessment.getDisplayName());
		rowData.add(metricAssessment.getMetricName());
		// Appends five cells: value type, value and the green, yellow and red ratios.
		addValueInformation(metricAssessment, rowData);
		// Appends two cells, the yellow and red thresholds.
		addThresholdInformation(metricAssessment, rowData);
		rowData.add(metricAssessment.getRating());
		rowData.add(metricAssessment.getTrend());
		rowData.add(metricAssessment.getSubPath());

		// Guards the column alignment: 3 name cells + 5 value cells + 2 threshold cells + 3
		// trailing cells = 13, the header length.
		CCSMAssert.isTrue(rowData.size() == HEADER.length, "Row length does not match the header length");

		return rowData;
	}

	/** Adds the value & value type information */
	private static void addValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		rowData.add(metricAssessment.getValueType());
		// Non-assessment values go into the Value column unchanged, and their three ratio cells
		// stay empty (null).
		if (metricAssessment.getValueType() == EMetricValueType.ASSESSMENT) {
			addAssessmentValueInformation(metricAssessment, rowData);
		} else {
			rowData.add(metricAssessment.getValue());
			rowData.add(null);
			rowData.add(null);
			rowData.add(null);
		}
	}

	/** Adds the information about the {@link Assessment} wrapped in a {@link MetricAssessment} */
	private static void addAssessmentValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		Assessment value = (Assessment) metricAssessment.getValue();
		// A null or empty assessment yields size 0 and zero ratios, which avoids dividing by a
		// size of zero.
		if (value != null && value.getSize() != 0) {
			int size = value.getSize();
			// For assessments the Value column holds the element count; for example, size 8 with 2
			// green elements gives a green ratio of 0.25.
			rowData.add(size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.GREEN) / size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.YELLOW) / size);
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.RED) / size);
		} else {
			rowData.add(0);
			rowData.add(0.0);
			rowData.add(0.0);
			rowData.add(0.0);
		}
	}

	/** Adds the threshold information for a {@link MetricAssessment} */
	private static void addThresholdInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		// Without a threshold both cells are null, so the row keeps its fixed width.
		if (metricAssessment.getMetricThreshold() != null) {
			rowData.add(metricAssessment.getMetricThreshold().getThresholdYellow());
			rowData.add(metricAssessment.getMetricThreshold().getThresholdRed());
		} else {
			rowData.add(null);
			rowData.add(null);
		}
	}
}
