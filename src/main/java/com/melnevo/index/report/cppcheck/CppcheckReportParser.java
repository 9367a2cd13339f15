/*
 * Turns a Cppcheck XML report into findings. parseReport deserializes the report into results and
 * fetches the message manager, and collectFindings later walks each error in them. addFindingFor
 * drops errors that have no primary location, a file that cannot be mapped, or a rule the message
 * manager does not know. createFinding builds a line finding for each remaining error and adds any
 * secondary locations whose paths resolve. Both fields are set only in parseReport and read by the
 * later steps, and resetState does nothing to them.
 */
package com.melnevo.index.report.cppcheck;

import com.melnevo.index.configuration.tools.message.CppcheckMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.parser.ReportParserException;
import com.melnevo.index.upload.cppcheck.data.CppcheckError;
import com.melnevo.index.upload.cppcheck.data.CppcheckLocation;
import com.melnevo.index.upload.cppcheck.data.CppcheckResults;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Parser for Cppcheck reports, see {@link CppcheckResults}. */
public class CppcheckReportParser extends FindingCollectingReportParserBase {

    /**
     * Deserialized report; stays null until a parseReport call succeeds.
     */
    private CppcheckResults results;

    /**
     * Decides which rule ids are accepted, and supplies the group and category names given to each
     * finding.
     */
    private CppcheckMessageManager messageManager;

    @Override
    protected void resetState() {
    }

    @Override
    public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        // If deserialization throws, messageManager is not fetched. Both kinds of failure become a
        // ReportParserException that keeps the cause.
        try {
            results = XmlSerializationUtils.deserializeFromXML(report, CppcheckResults.class);
            messageManager = CppcheckMessageManager.getInstance();
        } catch (IOException e) {
            throw new ReportParserException("Error when parsing report.", e);
        } catch (ProjectConfigurationException exception) {
            throw new ReportParserException("Problem occured when configuring message manager: " + exception
                    .getMessage(), exception);
        }
    }

    @Override
    protected void collectFindings() throws StorageException {
        // Enforces call order: findings can only be collected after parseReport has stored a
        // report.
        CCSMAssert.isNotNull(results);

        for (CppcheckError error : results.getErrors()) {
            addFindingFor(error);
        }
    }

    /**
     * Adds a finding for the given {@link CppcheckError}, skipping errors without location, with unresolvable paths
     * or with unknown rules.
     */
    private void addFindingFor(CppcheckError error) throws StorageException {
        CppcheckLocation primaryLocation = error.getPrimaryLocation();
        // Without a primary location there is no file or line to attach the finding to, so only
        // the error id can be logged.
        if (primaryLocation == null) {
            getLogger().warn("No location provided for Cppcheck error with id '" + error.getId() + "'.");
            return;
        }

        Optional<String> pathInMelnevo = resolvePath(primaryLocation.getFile());
        String ruleId = error.getId();
        // A file that cannot be mapped to a path in Melnevo drops the whole error without a
        // warning; the resolver is relied on to report it.
        if (!pathInMelnevo.isPresent()) {
            return;
        }

        // The rule check runs after path resolution. An error with both an unmappable file and an
        // unknown rule therefore returns early and logs no rule warning.
        if (!messageManager.hasRule(ruleId)) {
            getLogger().warn("Unknown rule with id '" + ruleId + "' in uploaded Cppcheck report.");
            return;
        }

        // The same resolved path is used as the key for addFindingForPath and as the file of the
        // primary location.
        addFindingForPath(pathInMelnevo.get(),
                createFinding(ruleId, error.getMessage(), pathInMelnevo.get(), primaryLocation, error.getSecondaryLocations()));
    }

    /**
     * Creates a finding with the given parameters, adding all secondary locations whose paths can be resolved.
     */
    public DetachedFinding createFinding(String ruleId, String message, String pathInMelnevo, CppcheckLocation primaryLocation, List<CppcheckLocation> secondaryLocations) throws StorageException {
        // The group name is looked up for each rule, while the category name takes no argument and
        // is the same for every finding.
        DetachedFinding finding = createFindingWithLocation(ruleId, messageManager
                .getFindingsGroupNameFor(ruleId), messageManager.getFindingCategoryName(), message,
                createLineLocation(pathInMelnevo, primaryLocation.getLine()));

        for (CppcheckLocation secondaryLocation : secondaryLocations) {
            // An unresolvable secondary file skips only that location. Three secondaries with one
            // unmappable file give a finding with two secondary locations.
            Optional<String> secondaryFileInMelnevo = resolvePath(secondaryLocation.getFile());
            if (!secondaryFileInMelnevo.isPresent()) {
                continue;
            }
            finding.addSecondaryLocation(
                    createLineLocation(secondaryFileInMelnevo.get(), secondaryLocation.getLine()));
        }

        return finding;
    }
}
