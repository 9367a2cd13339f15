/*
 * Imports FindBugs reports by adding findings while the report is read, through the callbacks of
 * ReportConsumer, so resetState and collectFindings have nothing to do. parseReport runs a
 * consumer over the report text and rethrows any SolmeRioException as a ReportParserException.
 * Each callback resolves the reported source path, skips it when it does not resolve, and adds
 * either a whole-file or a line-range finding under the FindBugs group. The group name of every
 * finding is the short description that FindbugsMessageManager returns for the rule.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.findbugs.FindBugsReportConsumerBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;

import java.util.Optional;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.logging.ILogger;

public class FindbugsReportParser extends FindingCollectingReportParserBase {

    /** Display name of the group in Melnevo */
    public static final String FIND_BUGS = "FindBugs";

    /** Nothing to reset, as findings are added directly while parsing */
    @Override
    protected void resetState() {
    }

    /** Nothing to collect, as findings are added directly while parsing */
    @Override
    protected void collectFindings() {
    }

    @Override
    public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        try {
            // The overridden callbacks in ReportConsumer are where findings for this parser are
            // added.
            new ReportConsumer(report, getLogger()).load();
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }
    }

    @Override
    public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
            throws PreconditionFailedException {
        checkEnabledAnalysisTool(EAnalysisTool.FINDBUGS, analysisProfile, projectName);
    }

    /**
     * Consumer for FindBugs reports. Creates a DetachedFinding for every relevant observation reported by the
     * {@link FindBugsReportConsumerBase}
     */
    private class ReportConsumer extends FindBugsReportConsumerBase {

        public ReportConsumer(String reportContent, ILogger logger) {
            super(reportContent, logger);
        }

        @Override
        protected void createFileFinding(String findbugsRule, String message, String sourcePath)
                throws SolmeRioException {
            try {
                // An unresolvable source path adds nothing and raises no error.
                Optional<String> resolvedPath = resolvePath(sourcePath);
                if(resolvedPath.isPresent()){
                    // The rule's short description becomes the finding's group name, so findings
                    // with the same rule share a group.
                    addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule),
                            resolvedPath.get());
                }
            } catch (StorageException e) {
                // The callback may only throw SolmeRioException, so storage errors are wrapped in
                // it.
                throw new SolmeRioException(e);
            }
        }

        @Override
        protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
                                              Integer endLine) throws SolmeRioException {
            try {
                Optional<String> filePath = resolvePath(sourcePath);
                // Returns false when nothing was added because the path did not resolve, and true
                // once the region finding is added.
                if(!filePath.isPresent()){
                    return false;
                }
                // startLine and endLine are unboxed into ints here, so a null value would throw a
                // NullPointerException.
                addRegionFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(),
                        filePath.get(), startLine, endLine);
            } catch (StorageException e) {
                // Storage errors are wrapped for the same reason as in createFileFinding.
                throw new SolmeRioException(e);
            }

            return true;
        }

        /** Adds the information as finding */
        private void addRegionFinding(String message, String groupName, String uniformPath, int startLine, int endLine) {
            // The location spans every line from startLine to endLine of the resolved file.
            ElementLocation location = FindbugsReportParser.createLineLocation(uniformPath, startLine, endLine);
            DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message, location);
            addFindingForPath(uniformPath, finding);
        }

        /** Adds the information as finding */
        private void addFileFinding(String message, String groupName, String uniformPath) {
            // A whole-file location uses the uniform path for both constructor arguments.
            ElementLocation location = new ElementLocation(uniformPath, uniformPath);
            DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message, location);
            addFindingForPath(uniformPath, finding);
        }

        protected String getLocation() {
            return "findbugs report";
        }
    }
}
