/*
 * Debug endpoint that dumps every tracked finding of a project as semicolon-separated text, with a
 * header line followed by one line per finding. It opens the tracked-findings-by-ID index at the
 * history option derived from the optional commit. Each finding is enriched with diff information
 * by the base class and written as ten fields in the same order as the header array. Birth and
 * death causes are derived from the enriched finding's flags and diffs.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import io.swagger.v3.oas.annotations.Operation;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.doc.EServiceType;
import org.solmerio.engine.service.api.doc.ServiceType;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Returns a list of all findings with additional tracking information.
 *
 * See {@link FindingsIntroductionRemovalServiceBase} for more information.
 */
@ServiceType(EServiceType.DEBUG)
@Path("api/projects/{project}/findings/debug-list.csv")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	private static final String SEPARATOR = ";";

	/**
	 * The column order must stay in step with the append order in appendFinding; both list ten
	 * fields.
	 */
	private static final String[] HEADERS = {
			"id",
			"partition",
			"category",
			"group",
			"birth",
			"birth cause",
			"death",
			"death cause",
			"location",
			"message"
			};

	/**
	 * Returns All findings in the given project at the given commit (or the newest if that is omitted)
	 * as CSV file.
	 *
	 * @param commit the commit for the query. If this is omitted or unresolved then the latest commit in
	 *               the index will be used.
	 *
	 * @see #determineHistoryOption(UnresolvedCommitDescriptor)
	 */
	@GET
	@Produces("text/csv")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Findings list",
			description = "Returns a CSV for all findings in a project. "
					+ "This is potentially very slow and should only be used for testing/debugging purposes. "
					+ "One application is to find interesting findings for demos and case studies.",
			tags = "Findings")
	public String getAsCsv(@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {
		StringBuilder builder = new StringBuilder();
		// The header line is joined with the same separator as the data rows.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR)).append("\n");

		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, determineHistoryOption(commit));
		// All index values are pulled into one list and each is enriched in turn, so time and
		// memory grow with the number of findings in the project.
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		return builder.toString();
	}

	/**
	 * Fields are appended as returned, without quoting, and each row ends with a line feed.
	 */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/**
	 * The other-change flag is checked first, so it wins even when there is no creation diff.
	 * Otherwise a missing diff means the finding came with the file: flag false and diff null
	 * gives 'created with file'.
	 */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		} else if (finding.getCreationDiff() == null) {
			return "created with file";
		}
		return "change in affected file";
	}

	/**
	 * An alive finding is reported before any removal data is read. For a dead finding, the checks
	 * follow the same order as getBirthCause, and a missing removal diff means the file was
	 * deleted.
	 */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		if (finding.isAlive()) {
			return "still alive";
		} else if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		} else if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		}
		return "change to affected file";
	}

}
