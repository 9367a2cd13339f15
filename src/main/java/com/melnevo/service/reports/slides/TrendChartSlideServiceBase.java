/*
 * Base for slide services that chart metric trends for one project path between the report's
 * baseline and end times. Subclasses supply the project path, metric names, title, comments and
 * per-metric colors through abstract getters, while the request contributes only the report
 * profile's timestamps. Rendering resolves storage and the metric schema, maps the metric names to
 * value positions, and fetches the metric history between two commits. It then reshapes that
 * history into one series per metric.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.MetricTrendChartSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SlideComment;
import com.melnevo.index.quality_report.slides.SlideParametersBase;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.resource.MetricHistoryService;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

public abstract class TrendChartSlideServiceBase extends SlideServiceBase {

	/** Collect the history over the metric names */
	protected MetricTrendChartSlide.TrendChartSlideResult loadRenderData(SlideRenderRequestContent<? extends SlideParametersBase> renderRequest) throws StorageException, BadRequestException, UnauthorizedException {
		// The path comes from the subclass getter, not from the request parameters, so the getter
		// decides which project is read.
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(getProjectBranchPath());
		UniformPath uniformPath = ReportUtils.determineUniformPath(getProjectBranchPath());
		MetricDirectorySchema metricSchema = ResourceServiceBase.getMetricDirectorySchema(uniformPath.toString(), projectAwareStorageInfo.getProjectStorageSystem());

		// Indices are resolved before the history is fetched, so the missing-metric assertion runs
		// before any history loads.
		List<Integer> relevantMetricIndices = loadAndAssertRelevantMetricIndices(metricSchema, getMetricNames());
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, getProjectBranchPath());
		// Start uses the baseline timestamp and end uses the end timestamp, both on the same
		// resolved branch.
		CommitDescriptor startCommit = getCommitForTimestamp(branch, renderRequest.getReportProfile().getBaselineWithType().getTimestamp());
		CommitDescriptor endCommit = getCommitForTimestamp(branch, renderRequest.getReportProfile().getEndWithType().getTimestamp());
		List<MetricTrendEntry> history = MetricHistoryService.calculateMetricHistoryResult(uniformPath.toString(), startCommit, endCommit, projectAwareStorageInfo.getProjectStorageSystem(), projectAwareStorageInfo.getGlobalStorageSystem(), getUser());
		return collectResult(history, relevantMetricIndices, metricSchema);
	}

	/**
	 * Collect a result per metric
	 *
	 * @param history               all history entries in the requested commit range
	 * @param relevantMetricIndices for each of the indices in this list a result is built
	 * @return A result for each metric index
	 */
	private MetricTrendChartSlide.TrendChartSlideResult collectResult(List<MetricTrendEntry> history, List<Integer> relevantMetricIndices, MetricDirectorySchema metricSchema) {
		List<MetricTrendChartSlide.SingleTrendResult> results = new ArrayList<>();
		// One series per requested metric, in request order; every series shares one timestamp per
		// history entry, so 3 entries and 2 metrics give 2 series of 3 points.
		for (Integer index : relevantMetricIndices) {
			List<Long> timestampList = new ArrayList<>();
			List<Object> valueList = new ArrayList<>();
			for (MetricTrendEntry entry : history) {
				timestampList.add(entry.getTimestamp());
				// Each entry's value array is laid out by the metric schema, so the schema
				// position picks this metric's value.
				valueList.add(entry.getValue()[index]);
			}
			// The series name and the color lookup use the schema entry's name at that position.
			String metricName = metricSchema.getEntry(index).getName();
			results.add(new MetricTrendChartSlide.SingleTrendResult(metricName, timestampList, valueList, getMetricColor(metricName)));
		}
		return new MetricTrendChartSlide.TrendChartSlideResult(getSlideTitle(), results, getSlideComments());
	}

	/**
	 * Load all relevant metric indices for the given metrics and assert all metrics are found. If one metric could not
	 * be found the remaining metrics are still loaded and then the service fails with a nice exception.
	 */
	private static List<Integer> loadAndAssertRelevantMetricIndices(MetricDirectorySchema schema, List<String> metricNames) {
		List<Integer> metricIndices = new ArrayList<>();
		for (String metricName : metricNames) {
			// A negative position is treated as not found and the name is skipped; found indices
			// keep the order of the names.
			int index = schema.getValuePosition(metricName);
			if (index >= 0) {
				metricIndices.add(index);
			}
		}
		// Compares counts, so any skipped name fails the assertion; the message lists requested
		// names with no matching schema entry.
		CCSMAssert.isTrue(metricNames.size() == metricIndices.size(),
				"Not all metrics were not found, missing: " + metricNames.
						stream().
						filter(name -> schema.getEntries().stream().noneMatch(schemaEntry -> schemaEntry.getName().equals(name)))
						.collect(Collectors.toList()));
		return metricIndices;
	}

	/**
	 * Pairs the branch with the timestamp directly, without looking up a concrete commit.
	 */
	private static CommitDescriptor getCommitForTimestamp(String branchName, long timestamp) {
		return new CommitDescriptor(branchName, timestamp);
	}

	protected abstract String getSlideTitle();

	protected abstract List<SlideComment> getSlideComments();

	protected abstract ProjectBranchPath getProjectBranchPath();

	protected abstract List<String> getMetricNames();

	protected abstract String getMetricColor(String metricName);
}
