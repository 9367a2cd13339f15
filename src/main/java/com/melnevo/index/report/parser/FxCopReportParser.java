/*
 * Imports FxCop reports in two phases that share the buffered findings and the set of seen types.
 * FxCopReportReader calls createFxCopFinding for each entry, which stores the finding and records
 * its type with any nested-type suffix cut off. collectFindings then asks the type index once for
 * the files of all recorded types and places each finding either by its reported directory and
 * file or, when either is empty, by the first file found for its type. Uploads are refused unless
 * both the FxCop tool and an Architecture Conformance analysis group are enabled.
 */
package com.melnevo.index.report.parser;

import com.melnevo.index.report.base.FindingCollectingReportParserBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.dotnet.fxcop.FxCopReportReader;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.lib.commons.string.StringUtils;

public class FxCopReportParser extends FindingCollectingReportParserBase {

    private static final String FXCOP = "FxCop";
    /**
     * Buffered until collectFindings, since type lookups are done in one batch after the whole
     * report is read.
     */
    private List<FxCopFinding> fxCopFindings;
    /**
     * A set, so each type is looked up once however many findings name it.
     */
    private Set<String> allEncounteredTypes;

    @Override
    protected void resetState() {
        fxCopFindings = new ArrayList<>();
        allEncounteredTypes = new HashSet<>();
    }

    @Override
    public void parseReport(String report, Optional<String> reportPath) throws ReportParserException {
        try {
            // The method reference lets the reader report each entry straight into this parser's
            // buffers.
            new FxCopReportReader(this::createFxCopFinding, getLogger()).loadReport(report);
        } catch (SolmeRioException e) {
            throw new ReportParserException(e);
        }
    }

    @Override
    public void checkEnabledAnalysesAndTools(AnalysisProfile analysisProfile, String projectName)
            throws PreconditionFailedException {
        checkEnabledAnalysisTool(EAnalysisTool.FXCOP, analysisProfile, projectName);

        // Beyond the tool check, the profile must contain an Architecture Conformance group, as
        // the error message tells the user.
        boolean architectureEnabled = isArchitectureAnalysisEnabled(analysisProfile);
        if (!architectureEnabled) {
            throw new PreconditionFailedException(
                    "Upload failed. Architecture analysis is not enabled in the analysis configuration for project: "
                            + projectName + ". In order for FxCop uploads to work, architecture analysis " +
                            "needs to be enabled.");
        }
    }

    private static boolean isArchitectureAnalysisEnabled(AnalysisProfile analysisProfile) {
        for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
            for (AnalysisGroup analysisGroup : qualityIndicator.getGroups()) {
                if ("Architecture Conformance".equals(analysisGroup.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void createFxCopFinding(String message, String path, String file, String ruleId, String type,
            int lineNumber, String checkId, String checkName) {
        fxCopFindings.add(new FxCopFinding(message, path, file, ruleId, type, lineNumber, checkId, checkName));
        // Recording the stripped type lets getTypeUniformPathMap cover every type a finding may
        // need.
        allEncounteredTypes.add(stripTypeSuffix(type));
    }

    @Override
    protected void collectFindings() throws StorageException {
        Map<String, String> typePathMap = getTypeUniformPathMap();

        for (FxCopFinding fxCopFinding : fxCopFindings) {
            // Findings with both a directory and a file are placed by path; all others fall back
            // to their type.
            if (!StringUtils.isEmpty(fxCopFinding.getPath()) && !StringUtils.isEmpty(fxCopFinding.getFile())) {
                createFileLocationFinding(fxCopFinding);
            } else {
                createTypeFinding(fxCopFinding, typePathMap);
            }
        }
    }

    private void createTypeFinding(FxCopFinding fxCopFinding, Map<String, String> typePathMap)
            throws StorageException {
        String type = stripTypeSuffix(fxCopFinding.getType());
        // Null when the type index found no file for the type, in which case a warning is logged
        // and the finding dropped.
        String targetUniformPath = typePathMap.get(type);
        if (targetUniformPath == null) {
            getLogger().warn("No uniform path was matched to the C# type: " + type +
                    ". FxCop finding could not be created.");
            return;
        }
        Optional<String> resolvedTargetUniformPath = resolvePath(targetUniformPath);
        if (resolvedTargetUniformPath.isPresent()) {
            createFinding(fxCopFinding, resolvedTargetUniformPath.get());
        }
    }

    private void createFileLocationFinding(FxCopFinding fxCopFinding) throws StorageException {
        // Example: path C:\src\App and file Foo.cs become C:\src\App\Foo.cs before resolution.
        String fxCopFindingPath = fxCopFinding.getPath().concat("\\").concat(fxCopFinding.getFile());
        Optional<String> uniformPath = resolvePath(fxCopFindingPath);
        if (!uniformPath.isPresent()) {
            getLogger().warn("The path: " + fxCopFindingPath +
                    " from the FxCop report could not be resolved to a uniform path in Melnevo. FxCop finding could not be created.");
            return;
        }
        createFinding(fxCopFinding, uniformPath.get());
    }

    private void createFinding(FxCopFinding fxCopFinding, String uniformPath) {
        DetachedFinding finding = createLineFinding(fxCopFinding.getLineNumber(), uniformPath, fxCopFinding.getRuleId(),
                FXCOP, fxCopFinding.getMessage());
        // The check ID and name are kept as finding properties next to the rule ID used as group.
        finding.setProperty("Rule ID", fxCopFinding.getCheckId());
        finding.setProperty("Rule name", fxCopFinding.getCheckName());
        addFindingForPath(uniformPath, finding);
    }

    private static String stripTypeSuffix(String type) {
        // Cuts at the first plus sign, so A.Outer+Inner+Deep becomes A.Outer; a type without a
        // plus is returned unchanged.
        int cutAfter = type.indexOf("+");
        if (cutAfter != -1) {
            type = type.substring(0, cutAfter);
        }
        return type;
    }

    private Map<String, String> getTypeUniformPathMap() throws StorageException {
        // The returned lists are matched to types by position, relying on the unchanged set giving
        // the same iteration order in the loop below.
        List<List<String>> uniformPathsForTypes = getTypeIndex().getFilesForTypes(allEncounteredTypes);
        Map<String, String> typePathMap = new HashMap<>();
        int i = 0;
        for (String type : allEncounteredTypes) {
            List<String> paths = uniformPathsForTypes.get(i++);
            if (!paths.isEmpty()) {
                // When a type maps to several files only the first is used; types with no file get
                // no entry and are handled in createTypeFinding.
                typePathMap.put(type, paths.get(0));
            }
        }
        return typePathMap;
    }

    /**
     * A single finding read from an FxCop report.
     */
    private class FxCopFinding {

        private final String message;
        private final String path;
        private final String file;
        private final String ruleId;
        private final String type;
        private final int lineNumber;
        private final String checkId;
        private final String checkName;

        public FxCopFinding(String message, String path, String file, String ruleId, String type, int lineNumber,
                String checkId, String checkName) {
            this.message = message;
            this.path = path;
            this.file = file;
            this.ruleId = ruleId;
            this.type = type;
            this.lineNumber = lineNumber;
            this.checkId = checkId;
            this.checkName = checkName;
        }

        public String getType() {
            return type;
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

        public String getPath() {
            return path;
        }

        public String getFile() {
            return file;
        }

        public String getCheckId() {
            return checkId;
        }

        public String getCheckName() {
            return checkName;
        }
    }
}
