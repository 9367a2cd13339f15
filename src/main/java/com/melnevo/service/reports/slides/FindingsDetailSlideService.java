/*
 * Builds the data for a finding detail slide, which shows one tracked finding together with the
 * code of its file. The POST handler passes the request to loadRenderData. That method resolves
 * the project and turns the report profile's end timestamp on the given branch into a concrete
 * commit. It then reads the finding, its file's formatted code and one commit log entry as of that
 * commit. loadIntroductionOrDeathLogEntry picks the death commit when the finding has one, else
 * the birth commit, and userResolveEntry resolves user names in that entry.
 */
package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.slides.FindingDetailSlide;
import com.melnevo.index.quality_report.slides.ProjectBranchPath;
import com.melnevo.index.quality_report.slides.SelfContainedFinding;
import com.melnevo.index.quality_report.slides.WrappedLogEntry;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import java.util.Collections;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.FormattedTokenElementInfo;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

/**
 * Service to create finding detail slides. Currently, this service is used to display the code of a single finding.
 */
@Path("api/slides/")
public class FindingsDetailSlideService extends SlideServiceBase {

	/**
	 * returns a default finding detail slide
	 */
	@GET
	@Path("finding-detail-slide")
	@RequiresNoPermission
	@Operation(summary = "Returns a metric bar chart slide", tags = { "Slides", "Reporting" })
	public FindingDetailSlide getFindingDetailSlide() {
		return new FindingDetailSlide();
	}

	/**
	 * Returns a FindingDetailSlideResult based on the parameters of the request. These results then can be used to
	 * render a finding detail slide in a template engine
	 */
	@POST
	@Path("finding-detail-slide")
	@RequiresNoPermission(description = "This service has to access data of potentially multiple projects that are part of this report. Therefore, permissions for specific projects have to be checked manually")
	@Operation(summary = "Returns a FindingDetailSlideResult based on the parameters of the request", tags = {
			"Slides", "Reporting" })
	public FindingDetailSlide.FindingDetailSlideResult createFindingDetailResult(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> requestContent)
			throws BadRequestException, StorageException, UnauthorizedException {
		return loadRenderData(requestContent);
	}

	/** Loads all data required to render the slide. */
	private FindingDetailSlide.FindingDetailSlideResult loadRenderData(
			SlideRenderRequestContent<FindingDetailSlide.FindingDetailSlideParameters> request)
			throws StorageException, BadRequestException, UnauthorizedException {
		// The project and branch come from the request parameters; the branch is also used below
		// to build the end commit.
		ProjectBranchPath projectBranchPath = request.getParameters().getProjectBranchPath();
		// The project storage system reached through this storage info is used to open every
		// project index in this class.
		IStorageInfo projectStorageInfo = resolveProjectAndReturnLocalStorageInfo(
				projectBranchPath);

		// Combines the branch with the report's end timestamp, so the slide shows the finding as
		// it stood at the end of the report period.
		UnresolvedCommitDescriptor unresolvedCommit = ReportUtils.buildCommit(projectBranchPath.getBranch(),
				request.getReportProfile().getEndWithType().getTimestamp());

		// Passes the opening of the commit descriptor index as a lambda, leaving it to the
		// resolver when to open it.
		CommitDescriptor reportEndCommit = UnresolvedCommitDescriptorUtils.resolve(unresolvedCommit, () -> projectStorageInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null));

		// Pins reads to the resolved commit's branch and timestamp; the findings index and the
		// code index both use this option, so they reflect the same point in time.
		HistoryAccessOption accessAtReportEnd = HistoryAccessOption.readTimestamp(reportEndCommit.getBranchName(),
				reportEndCommit.getTimestamp());
		TrackedFindingsByIdIndex findingsIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsByIdIndex.class, accessAtReportEnd);
		// Looks the finding up by the id given in the request parameters.
		TrackedFinding trackedFinding = findingsIndex.getValue(request.getParameters().getFindingId());
		if (trackedFinding == null) {
			// An unknown finding id gives an empty message, null finding and null log entry, but
			// the result still carries the end commit.
			return new FindingDetailSlide.FindingDetailSlideResult("", null, null,
					reportEndCommit);
		}

		// May be null when the repository log has no entry for the chosen commit; WrappedLogEntry
		// below receives it as is.
		UserResolvedRepositoryLogEntry logEntry = loadIntroductionOrDeathLogEntry(projectStorageInfo, trackedFinding);
		// The code is read at the report end, not at the commit of the log entry.
		FormattedTokenElementInfo formattedContent = loadCodeForFinding(trackedFinding, projectStorageInfo,
				accessAtReportEnd);
		// Bundles the finding with its formatted code into one object for the result.
		SelfContainedFinding selfContainedFinding = SelfContainedFinding.from(trackedFinding, formattedContent);
		return new FindingDetailSlide.FindingDetailSlideResult(trackedFinding.getMessage(), selfContainedFinding,
				new WrappedLogEntry(logEntry), reportEndCommit);
	}

	/** Read the formatted code contents of a file */
	private FormattedTokenElementInfo loadCodeForFinding(TrackedFinding trackedFinding, IStorageInfo projectStorageInfo,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Opens the token element index stored under the name "content", read at the given point
		// in history.
		TokenElementIndex index = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// Keyed by the uniform path of the finding's location, so the result covers the file that
		// holds the finding.
		TokenElementInfo content = index.getValue(trackedFinding.getLocation().getUniformPath());
		// Formatting uses the same access option and project storage system, and logs through this
		// service's logger.
		return TokenElementService.createFormattedElementInfo(content, historyAccessOption,
				projectStorageInfo.getProjectStorageSystem(), getLogger());
	}

	/**
	 * Tries to load the log entry of the commit where the findings was either introduced or died depending on if it is
	 * still a findings. Returns the log entry or null if no log entry could be loaded.
	 */
	private UserResolvedRepositoryLogEntry loadIntroductionOrDeathLogEntry(IStorageInfo projectStorageInfo,
			TrackedFinding finding) throws StorageException {
		// Only caller returns early on a null finding, so this guard does not fire from
		// loadRenderData.
		if (finding == null) {
			return null;
		}
		// Opened with a null access option, unlike the findings and code indexes, which are read
		// at the report end.
		RepositoryLogIndex repoLogIndex = projectStorageInfo.getProjectStorageSystem()
				.openProjectIndex(RepositoryLogIndex.class, null);

		// A death commit marks a finding that no longer exists; for example, a finding born in
		// commit A and removed in commit B yields the log entry for B.
		if(finding.getDeathCommit() != null) {
			return userResolveEntry(repoLogIndex.getEntry(finding.getDeathCommit()));
		}

		// A finding without a death commit is still present, so its birth commit is used.
		return userResolveEntry(repoLogIndex.getEntry(finding.getBirthCommit()));
	}

	/** Resolves the user names in the given {@link RepositoryLogEntry}. */
	private UserResolvedRepositoryLogEntry userResolveEntry(RepositoryLogEntry entry)
			throws StorageException {
		// A missing log entry gives null rather than an error.
		if (entry == null) {
			return null;
		}

		// Builds a new alias lookup from the global storage system on each call.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Resolves a one-element list and takes its single result at index 0.
		return UserResolveUtils.resolveRepositoryLogEntryUsers(Collections.singletonList(entry), userAliasLookup)
				.get(0);
	}
}
