/*
 * Converts a Roslyn JSON report into findings in two phases: parseReport builds a message manager
 * provider and deserializes the report into fields, then collectFindings walks each run and
 * result, asks the provider for a message manager per rule ID, and creates one finding per
 * location. parseReport must run first, since collectFindings asserts the report is set and relies
 * on the provider it created. Results whose rule is unknown, whose locations are missing, or whose
 * paths or regions cannot be resolved are skipped instead of failing the import.
 */
package com.melnevo.index.report.roslyn;

import com.melnevo.index.configuration.tools.message.IMessageManager;
import com.melnevo.index.report.base.OffsetConvertingFindingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.roslyn.data.RoslynAnalysisToolRun;
import com.melnevo.index.upload.roslyn.data.RoslynLocation;
import com.melnevo.index.upload.roslyn.data.RoslynPhysicalLocation;
import com.melnevo.index.upload.roslyn.data.RoslynReport;
import com.melnevo.index.upload.roslyn.data.RoslynResult;
import com.melnevo.index.upload.roslyn.data.RoslynTextRegion;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Converts Roslyn JSON reports to Melnevo's internal findings model.
 */
public class RoslynReportParser extends OffsetConvertingFindingReportParserBase {

	/**
	 * Holds the deserialized report between parseReport and collectFindings; it stays null until
	 * parseReport succeeds.
	 */
	private RoslynReport roslynReport;
	private RoslynMessageManagerProvider messageManagerProvider;

	@Override
	public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
		try {
			// The provider is built before the JSON is read, so a problem with the findings
			// descriptions fails the parse even when the report itself is valid.
			messageManagerProvider = new RoslynMessageManagerProvider(getLogger());
			roslynReport = JsonUtils.deserializeFromJsonWithNullCheck(report, RoslynReport.class);
		} catch (ProjectConfigurationException e) {
			throw new ReportParserException("Problem occured when configuring message manager provider: "
					+ e.getMessage(), e);
		} catch (SolmeRioException e) {
			throw new ReportParserException("Error when parsing report JSON: " + e.getMessage(), e);
		}
	}

	@Override
	protected void collectFindings() throws StorageException {
		CCSMAssert.isNotNull(roslynReport);

		List<RoslynAnalysisToolRun> runs = roslynReport.getRuns();
		// A report without runs is only logged and yields no findings, instead of failing in the
		// loop below.
		if (runs == null) {
			getLogger().warn("Report has no runs to import.");
		} else {
			for (RoslynAnalysisToolRun run : roslynReport.getRuns()) {
				addFindings(run);
			}
		}
	}

	/** Adds the relevant information from one analysis run to the result list. */
	private void addFindings(RoslynAnalysisToolRun run) throws StorageException {
		for (RoslynResult result : run.getResults()) {
			String ruleId = result.getRuleId();

			IMessageManager messageManager = null;
			try {
				// The provider returns null for rule IDs that neither the prefix-based managers
				// nor the Roslyn external findings descriptions know. A lookup exception skips
				// only this result, and the remaining results are still processed.
				messageManager = messageManagerProvider.getMessageManger(ruleId);
			} catch (IOException | SolmeRioException e) {
				getLogger().error(e);
				continue;
			}
			if (messageManager == null) {
				getLogger().warn(
						"Rule id '" + ruleId + "' from Roslyn analysis tool '" + run.getTool().getName() + "' unknown.");
				continue;
			}

			List<RoslynLocation> locations = result.getLocations();
			// A null list is warned about and skipped, while an empty list passes this check and
			// simply adds no findings.
			if (locations == null) {
				getLogger().warn("Encountered rule with id '" + ruleId + "' without a corresponding code location.");
				continue;
			}
			for (RoslynLocation location : result.getLocations()) {
				addFinding(messageManager, result, location);
			}
		}
	}

	/**
	 * Adds the given {@link RoslynLocation} as {@link DetachedFinding} to the result list or logs its failure if the
	 * finding cannot be added.
	 * <p>
	 * Every result may have more than one {@link RoslynLocation} associated with it, so one DetachedFinding is created
	 * per location.
	 */
	private void addFinding(IMessageManager messageManager,
			RoslynResult result, RoslynLocation reportLocation) throws StorageException {
		// The URI from the report goes through resolvePath, which gives the matching path in
		// Melnevo or an empty Optional.
		String pathFromReport = reportLocation.getResultLocation().getFullUri();

		Optional<String> pathInMelnevo = resolvePath(pathFromReport);
		// Files the report mentions but Melnevo cannot map are silently skipped; no log is
		// written here.
		if (!pathInMelnevo.isPresent()) {
			return;
		}

		// Get location of finding within the Melnevo file
		String ruleId = result.getRuleId();
		Optional<TextRegionLocation> location = createTextRegionLocation(pathInMelnevo.get(),
				reportLocation.getResultLocation());
		// An empty location means the report region could not be turned into a text region in the
		// resolved file, so this finding is logged and dropped.
		if (!location.isPresent()) {
			getLogger().error("Ignored finding '" + result + "' at '" + reportLocation.getResultLocation() + "'");
			return;
		}

		DetachedFinding finding = createFindingWithLocation(ruleId,
				messageManager.getFindingsGroupNameFor(ruleId),
				messageManager.getFindingCategoryName(), result.getMessage(), location.get());
		// The group name and category go into the finding itself, while the readable rule name is
		// stored as an extra property.
		finding.setProperty("Rule name", messageManager.getReadableNameFor(ruleId));
		addFindingForPath(pathInMelnevo.get(), finding);
	}

	private Optional<TextRegionLocation> createTextRegionLocation(String pathInMelnevo,
			RoslynPhysicalLocation location) throws StorageException {
		RoslynTextRegion textRegion = location.getRegion();
		// Unboxes the report's start and end line and column values and passes them to the
		// four-int overload, which builds the text region location.
		return createTextRegionLocation(pathInMelnevo, textRegion.getStartLine().intValue(),
				textRegion.getStartColumn().intValue(), textRegion.getEndLine().intValue(),
				textRegion.getEndColumn().intValue());
	}

}
