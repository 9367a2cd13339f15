/*
 * Turns C# compiler and MSBuild log text into line findings in two phases. parseReport hands the
 * whole log to a fresh CSCompilerWarningsAnalyzer, which matches every line against three patterns
 * and appends a CSCompilerWarningFinding to this parser's list for each match. collectFindings
 * later walks that list, normalizes and cleans each location, resolves it to a uniform path and
 * adds a finding there, dropping warnings whose path does not resolve. The list only exists after
 * resetState has run, so that call has to come before parsing.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

public class CSCompilerWarningsParser extends FindingCollectingReportParserBase {

    /** Filename, Linenumber, Rule ID, Message, Project path(optional) */
    static final Pattern SINGLE_LINE_NUMBER_WARNING = Pattern
            .compile("(?:[\\d\\s\\.:]*\\d+>)?\\s*(.*)\\(([0-9]+)(?:,[0-9]+)?\\).*warning[:\\s]*(CS\\w*):\\s?(.*?)\\s?" +
                    "" +
                    "(?:\\[([^\\[]*)\\]$)?");
    /** RuleID, Message, Filename */
    static final Pattern MS_BUILD_WARNING = Pattern.compile("MSBUILD : warning : (\\w*) : (.*)\\[(.*)\\]");
    /**
     * RuleID, Message, Filename. The rule ID and message are captured in a lookahead so that the
     * groups come in the order the analyzer reads them.
     */
    static final Pattern RDLC_WARNING = Pattern
            .compile("(?=.*\\.rdlc : warning (\\w*):?\\s*(.*)\\[.*\\]$)(.*\\.rdlc) : warning .*\\[.*\\]");

    /**
     * Filled while the log is parsed and read by collectFindings; it is null until resetState
     * creates it.
     */
    private List<CSCompilerWarningFinding> csCompilerWarningFindings;

    @Override
    protected void resetState() {
        csCompilerWarningFindings = new ArrayList<>();
    }

    @Override
    public void parseReport(String report, Optional<String> reportPath) {
        // The analyzer is an inner class, so it appends directly to this parser's list rather than
        // returning results.
        new CSCompilerWarningsAnalyzer().loadReport(report);
    }

    @Override
    protected void collectFindings() throws StorageException {
        for (CSCompilerWarningFinding compilerWarning : csCompilerWarningFindings) {
            String warningLocation = normalizeAndCleanPath(compilerWarning);
            // Warnings whose location cannot be mapped to a uniform path are skipped without a
            // finding.
            Optional<String> uniformPath = resolvePath(warningLocation);
            if (!uniformPath.isPresent()) {
                continue;
            }
            // Warnings from the MSBuild and RDLC patterns reach this call with line number -1,
            // since those patterns carry no line.
            DetachedFinding finding = createLineFinding(compilerWarning.getLineNumber(), uniformPath.get(),
                    compilerWarning.getRuleId(), "CSCompiler",
                    compilerWarning.getMessage());
            addFindingForPath(uniformPath.get(), finding);
        }
    }

    /**
     * Separators are normalized before cleaning, so a backslash path from the log is cleaned in
     * its forward-slash form.
     */
    private static String normalizeAndCleanPath(CSCompilerWarningFinding compilerWarning) {
        String warningLocation = UniformPathUtils.normalizeAllSeparators(compilerWarning.getLocation());
        warningLocation = UniformPathUtils.cleanPath(warningLocation);
        return warningLocation;
    }

    @Override
    public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
            throws PreconditionFailedException {
        // Only the CS_COMPILER tool is checked here; the check itself is left to the base class.
        checkEnabledAnalysisTool(EAnalysisTool.CS_COMPILER, analysisProfile, projectName);
    }

    protected void createCSCompilerWarningFinding(String message, String location, String ruleId, int lineNumber) {
        csCompilerWarningFindings
                .add(new CSCompilerWarningFinding(message, location, ruleId, lineNumber));
    }

    /**
     * Tool for analyzing compiler logs and creating lists of warnings from them
     */
    public class CSCompilerWarningsAnalyzer {

        /**
         * Handles the pattern whose groups are file, line, rule, message and optional project;
         * lines that do not match in full are ignored.
         */
        private void createSingleLineFindings(String line, Pattern pattern) {
            Matcher matcher = pattern.matcher(line);
            if (!matcher.matches()) {
                return;
            }

            String filename = matcher.group(1);
            // Group 2 is digits only, but a run too long for an int makes parseInt throw
            // NumberFormatException out of parseReport.
            int lineNum = Integer.parseInt(matcher.group(2));
            String ruleId = matcher.group(3);
            String message = matcher.group(4);
            String project = matcher.group(5);
            if (project != null) {
                // The project's separator style is noted before normalizing so it can be restored
                // on the combined path afterwards.
                boolean useBackslashSeparator = project.contains("\\");
                project = UniformPathUtils.normalizeAllSeparators(project);

                // Resolves the reported file relative to the project path; with a backslash
                // project path, separators are switched back to backslashes afterwards.
                String projectPrefixedFilename = UniformPathUtils.resolveRelativePath(project, filename);
                if (useBackslashSeparator) {
                    projectPrefixedFilename = projectPrefixedFilename.replace(UniformPathUtils.SEPARATOR, "\\");
                }
                createCSCompilerWarningFinding(message, projectPrefixedFilename, ruleId, lineNum);
            } else {
                createCSCompilerWarningFinding(message, filename, ruleId, lineNum);
            }
        }

        /**
         * Both the RDLC and MSBuild patterns capture rule, message and file in groups 1, 2 and 3,
         * so one method serves both.
         */
        private void createWarningFinding(String line, Pattern warningPattern) {
            Matcher matcher = warningPattern.matcher(line);
            if (matcher.matches()) {
                String filename = matcher.group(3);
                String ruleId = matcher.group(1);
                String message = matcher.group(2);

                createCSCompilerWarningFinding(message, filename, ruleId, -1);
            }
        }

        /**
         * Parse an MSBuild log for warnings
         */
        public void loadReport(String report) {
            String[] lines = StringUtils.splitLines(report);
            for (String line : lines) {
                // Each line is tried against all three patterns independently, so a line matching
                // more than one would add one finding per match.
                createSingleLineFindings(line, SINGLE_LINE_NUMBER_WARNING);
                createWarningFinding(line, RDLC_WARNING);
                createWarningFinding(line, MS_BUILD_WARNING);
            }
        }
    }

    /**
     * A single compiler warning with its location, rule id, message and line number
     */
    private class CSCompilerWarningFinding {

        private String location;
        private String ruleId;
        private String message;
        private int lineNumber;

        public CSCompilerWarningFinding(String message, String location,
                                        String ruleId, int lineNumber) {
            this.location = location;
            this.ruleId = ruleId;
            this.message = message;
            this.lineNumber = lineNumber;
        }

        public String getLocation() {
            return location;
        }

        public String getRuleId() {
            return ruleId;
        }

        public String getMessage() {
            return message;
        }

        public int getLineNumber() {
            return lineNumber;
        }
    }

}
