/*
 * Flattens grouped metric assessments into CSV rows with a fixed 13-column layout. createCsvData
 * writes the header once, then one row for each metric of each group, in list order. Each row
 * appends name fields, value fields, threshold fields, then rating, trend and sub-path, in exactly
 * the order of HEADER. An assertion then checks the row width.
 */
package com.melnevo.service.metrics.export;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.supercsv.io.CsvListWriter;

/**
 * Converts metric assessment to a csv result.
 *
 */
public class MetricAssessmentCsvConverter {

	/**
	 * The order here must match the append order in createCsvRowValueList. A new column needs its
	 * value added at the same position.
	 */
	private static final String[] HEADER = { "Group Name", "Display Name", "Metric Name", "Value Type", "Value",
			"Ratio Green", "Ratio Yellow", "Ratio Red", "Threshold Yellow", "Threshold Red", "Rating", "Trend",
			"Sub Path" };

	/**
	 * Stored as passed to the constructor and read only when createCsvData runs.
	 */
	private List<GroupAssessment> assessmentResult;

	/** Constructor */
	public MetricAssessmentCsvConverter(List<GroupAssessment> assessmentResult) {
		this.assessmentResult = assessmentResult;
	}

	/** Creates CSV data. */
	public void createCsvData(CsvListWriter csvWriter) throws IOException {
		csvWriter.writeHeader(createHeader());
		// With no groups, or with groups that have no metrics, only the header line is written.
		for (GroupAssessment groupAssessment : assessmentResult) {
			for (MetricAssessment metricAssessment : groupAssessment.getMetrics()) {
				List<Object> rowData = createCsvRowValueList(metricAssessment, groupAssessment);
				csvWriter.write(rowData);
			}
		}
	}

	private static String[] createHeader() {
		return HEADER;
	}

	private static List<Object> createCsvRowValueList(MetricAssessment metricAssessment,
			GroupAssessment metricAssessmentGroup) {
		List<Object> rowData = new ArrayList<>();
		rowData.add(metricAssessmentGroup.getName());
		rowData.add(metricAssessment.getDisplayName());
		rowData.add(metricAssessment.getMetricName());
		addValueInformation(metricAssessment, rowData);
		addThresholdInformation(metricAssessment, rowData);
		rowData.add(metricAssessment.getRating());
		rowData.add(metricAssessment.getTrend());
		rowData.add(metricAssessment.getSubPath());

		// The width is 3 name fields, plus value type, plus 4 value fields, plus 2 thresholds,
		// plus rating, trend and sub-path, which is 13. A missed null placeholder makes this check
		// fail.
		CCSMAssert.isTrue(rowData.size() == HEADER.length, "Row length does not match the header length");

		return rowData;
	}

	private static void addValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		rowData.add(metricAssessment.getValueType());

		// For assessment values, the Value column holds the number of assessed items and the three
		// ratio columns are filled. Other value types put the raw value under Value and leave the
		// ratios empty.
		if (metricAssessment.getValueType() == EMetricValueType.ASSESSMENT) {
			addAssessmentValueInformation(metricAssessment, rowData);
		} else {
			rowData.add(metricAssessment.getValue());
			rowData.add(null);
			rowData.add(null);
			rowData.add(null);
		}
	}

	private static void addAssessmentValueInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		Assessment value = (Assessment) metricAssessment.getValue();
		// A null or empty assessment writes zeros, which also avoids dividing by a size of zero.
		if (value == null || value.getSize() == 0) {
			rowData.add(0); // size
			rowData.add(0.); // ratio green
			rowData.add(0.); // ratio yellow
			rowData.add(0.); // ratio red
		} else {
			int size = value.getSize();
			rowData.add(size); // size
			// The cast to double keeps the fraction, so 1 green out of 4 gives 0.25 rather than
			// the integer 0.
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.GREEN) / size); // ratio green
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.YELLOW) / size); // ratio yellow
			rowData.add((double) value.getColorFrequency(ETrafficLightColor.RED) / size); // ratio red
		}
	}

	private static void addThresholdInformation(MetricAssessment metricAssessment, List<Object> rowData) {
		// Without a threshold, both threshold cells stay empty, so the row still has 13 cells.
		if (metricAssessment.getMetricThreshold() != null) {
			rowData.add(metricAssessment.getMetricThreshold().getThresholdYellow());
			rowData.add(metricAssessment.getMetricThreshold().getThresholdRed());
		} else {
			rowData.add(null);
			rowData.add(null);
		}
	}

}
