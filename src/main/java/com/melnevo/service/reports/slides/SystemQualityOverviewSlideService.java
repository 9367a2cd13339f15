/*
 * Serves the system quality overview slide. A GET returns a default slide definition, and a POST
 * turns the request's parameters and report profile into rendering data. The POST resolves the
 * project's storage and assesses metrics against the report's threshold profile at the report end
 * time, comparing the end and baseline commits on the resolved branch. It then trims each assessed
 * group down to the metrics the request names. Title, comments and include options pass through
 * from the request unchanged.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.service.metrics.assessment.GroupAssessment;
import com.melnevo.service.metrics.assessment.MetricAssessment;
import com.melnevo.index.quality_report.ReportProfile;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide.SystemQualityOverviewSlideParameters;
import com.melnevo.index.quality_report.slides.SystemQualityOverviewSlide.SystemQualityOverviewSlideResult;
import com.melnevo.service.metrics.assessment.MetricAssessmentComputation;

import io.swagger.v3.oas.annotations.Operation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/slides/")
public class SystemQualityOverviewSlideService extends SlideServiceBase {

	/**
	 * Reads no request data; the slide carries only the defaults of its own constructor.
	 */
	@GET
	@Path("system-quality-overview-slide")
	@Operation(summary = "Returns a system quality overview slide with default settings", tags = {"Reporting", "Slides"})
	@RequiresNoPermission
	public SystemQualityOverviewSlide getSystemQualitySlide() {
		return new SystemQualityOverviewSlide();
	}

	@POST
	@Path("system-quality-overview-slide")
	@Operation(summary = "Returns rendering data for system quality overview slide based on request parameters", tags = {"Reporting", "Slides"})
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are " +
			"part of this report. Therefore, permissions for specific projects have to be checked manually")
	public SystemQualityOverviewSlideResult postSystemQualitySlide(SlideRenderRequestContent<SystemQualityOverviewSlideParameters> request) throws StorageException, MetricThresholdConfigurationException, ServiceException {
		List<GroupAssessment> assessments = computeAssessmentsBasedOnThresholdProfile(request);
		List<GroupAssessment> resultAssessments = new ArrayList<>();
		assessments.forEach(group -> {
			// Keeps a metric only if its name is in the requested list, in the group's own order;
			// with requested names [A], a group holding A and B yields just A. A group with no
			// matching metric stays in the result with an empty metric list.
			List<MetricAssessment> resultMetrics = group.getMetrics().stream().filter(metric -> request.getParameters().getMetricNames().contains(metric.getName())).collect(Collectors.toList());
			// Name and rating are copied from the computed group, so the rating is not recomputed
			// from the kept metrics.
			resultAssessments.add(new GroupAssessment(group.getName(), group.getRating(), resultMetrics));
		});
		return new SystemQualityOverviewSlideResult(
				request.getParameters().getSlideTitle(), resultAssessments,
				request.getParameters().getComments(),
				request.getParameters().getIncludeOptions()
		);
	}

	/**
	 * Builds the computation from the report profile's threshold profile name and end timestamp,
	 * then evaluates it for the project path at the end commit against the baseline commit.
	 */
	private List<GroupAssessment> computeAssessmentsBasedOnThresholdProfile(SlideRenderRequestContent<SystemQualityOverviewSlideParameters> request)
			throws ServiceException, StorageException, MetricThresholdConfigurationException {
		// Resolved first because this storage info supplies both the project name and the branch
		// used for the two commits.
		IStorageInfo projectAwareStorageInfo = resolveProjectAndReturnLocalStorageInfo(request.getParameters().getProjectBranchPath());
		ReportProfile reportProfile = request.getReportProfile();
		MetricAssessmentComputation assessmentComputation = new MetricAssessmentComputation(
				reportProfile.getThresholdProfileName(),
				new Date(reportProfile.getEndWithType().getTimestamp()),
				projectAwareStorageInfo,
				getLogger(),
				getUser()
		);
		UniformPath uniformPath = ReportUtils.determineUniformPath(request.getParameters().getProjectBranchPath());
		String branch = ReportUtils.determineBranch(projectAwareStorageInfo, request.getParameters().getProjectBranchPath());
		// Both commits are timestamp descriptors on the same branch, so the assessment spans
		// baseline time to end time on one branch.
		UnresolvedCommitDescriptor endCommitString = ReportUtils.buildCommit(branch, reportProfile.getEndWithType().getTimestamp());
		UnresolvedCommitDescriptor baselineCommitString = ReportUtils.buildCommit(branch, reportProfile.getBaselineWithType().getTimestamp());
		return assessmentComputation.computeAssessment(uniformPath.toString(), determineHistoryOption(endCommitString, projectAwareStorageInfo.getProjectName()), determineHistoryOption(baselineCommitString, projectAwareStorageInfo.getProjectName()));
	}
}
