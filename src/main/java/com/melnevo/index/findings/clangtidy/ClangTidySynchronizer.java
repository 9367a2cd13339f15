package com.melnevo.index.findings.clangtidy;

import com.melnevo.index.configuration.tools.ClangTidyConfiguration;
import com.melnevo.index.findings.CppIncludeHandler;
import com.melnevo.index.parse_log.ParseLogIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.findings.FindingsSynchronizingAnalyzingStepBase;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.FileIncludeLookup;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Step to include clang-tidy results in findings index.
 */
public class ClangTidySynchronizer extends FindingsSynchronizingAnalyzingStepBase {

    /** Checks parameter name. */
    public static final String CHECKS_PARAMETER = "checks";

    /** Checks to be run on all C files parameter name. */
    public static final String ENABLED_CHECKS_FOR_C_REGEX_PARAMETER = "enabled-checks-for-c-regex";

    /** options for the clang-tidy checks */
    public static final String CHECK_OPTIONS_PARAMETER = "check-options";

    /** Finding partition. */
    private static final String FINDING_PARTITION = "clang-tidy";

    /** Option for checks to run. */
    @StepParameter(CHECKS_PARAMETER)
    private final List<String> selectedChecks = new ArrayList<>();

    /** Regex of checks that are enabled for C files. */
    @StepParameter(ENABLED_CHECKS_FOR_C_REGEX_PARAMETER)
    private String enabledChecksForCRegex;

    /** Option for additional information to the checks to run. */
    @StepParameter(CHECK_OPTIONS_PARAMETER)
    private final PairList<String, String> checkOptions = new PairList<>();

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /** Basic token element index. */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex basicTokenElementIndex;

    /** Meta index */
    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private MetaIndex metaIndex;

    /** ParseLog Index */
    @IndexAccess(EIndexAccessMode.READ_WRITE)
    private ParseLogIndex parseLogIndex;

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute() throws StorageException {

        try {
            verifyClangTidyVersion();

            // Only languages with at least one selected check get an entry, so files in other
            // languages are never analyzed.
            Map<ELanguage, String> checkSelectorByLanguage = buildCheckSelectors(selectedChecks);

            List<String> globalCompilerArguments = CppIncludeHandler.determineGlobalCompilerIncludeDirArguments(metaIndex);

            List<String> addedOrChangedKeys = contentDelta.getAddedOrChangedKeysAsStrings();
            // Files whose language has no entry or an empty selector are dropped, so clang-tidy is
            // never started with an empty --checks value.
            List<TokenElementInfo> filesToAnalyze = CollectionUtils.filter(
                    getContentIndexCache().getValues(addedOrChangedKeys),
                    element -> checkSelectorByLanguage.containsKey(element.getLanguage())
                            && !checkSelectorByLanguage.get(element.getLanguage()).isEmpty());

            // The temp directory is deleted only after a run without an IOException or
            // SolmeRioException; when one is thrown it is logged and the directory stays in place.
            CanonicalFile tempDirectory = getTempFile("MelnevoClangTidy", "");
            ClangTidyRunner clangTidyRunner = new ClangTidyRunner(basicTokenElementIndex,
                    new FileIncludeLookup(pathLookupIndex.createPreloadedLookup()), contentIndex,
                    getSchedulingCommit(), checkOptions.toMap());
            ListMap<String, IndexFinding> findings = clangTidyRunner.prepareAndRunClangTidy(
                    filesToAnalyze, tempDirectory, checkSelectorByLanguage, enabledChecksForCRegex,
                    globalCompilerArguments, false);
            // Findings are synchronized before the parse log is persisted, so a failure while
            // persisting does not lose findings that were already computed.
            synchronizeFindings(findings, FINDING_PARTITION);

            parseLogIndex.persistLogEntries(clangTidyRunner.getParseLogEntries());

            FileSystemUtils.deleteRecursively(tempDirectory);
        } catch (IOException | SolmeRioException e) {
            // Any failure, including a missing or wrong clang-tidy version, is logged and not
            // rethrown, so the step ends without findings instead of failing.
            LOGGER.error(e.toString(), e);
        }
    }

    /**
     * Results in a map that maps each language in which any of the checks exist
     * to a String of checks separated by , which can be used in clang-tidy's
     * --checks parameter. One check can be present in multiple languages, so it
     * may be added to multiple entries in the resulting map.
     */
    public static Map<ELanguage, String> buildCheckSelectors(List<String> selectedChecks) {
        // A check mapped to several languages is added to each of them, so "a" in C and CPP gives
        // C -> "a" and CPP -> "a".
        ListMap<ELanguage, String> checksByLanguage = new ListMap<>();
        for (String check : selectedChecks) {
            for (ELanguage language : ClangTidyConfiguration.determineCheckLanguages(check)) {
                checksByLanguage.add(language, check);
            }
        }

        Map<ELanguage, String> checkSelectorByLanguage = new HashMap<>();
        for (ELanguage language : checksByLanguage.getKeys()) {
            // Checks keep their order from the parameter list, so checks ["a", "b"] in one
            // language give the selector "a,b".
            checkSelectorByLanguage.put(language, StringUtils.concat(checksByLanguage.getCollection(language), ","));
        }
        return checkSelectorByLanguage;
    }

    /**
     * Checks if there is the expected version of ClangTidy
     */
    public static void verifyClangTidyVersion() throws SolmeRioException {
        String expectedVersion = loadExpectedClangTidyVersion();
        Pair<Integer, String> actualVersion = ClangTidyRunner.determineClangTidyVersion();

        // The expected version only has to be a substring of the tool output, so extra text around
        // it, such as a distributor prefix, is still accepted.
        if (actualVersion.getSecond() == null || !actualVersion.getSecond().contains(expectedVersion)) {
            throw new SolmeRioException("No clang-tidy or wrong version. " + "Required version " + expectedVersion
                    + " Return Code: " + actualVersion.getFirst() + " Output: " + actualVersion.getSecond());
        }
    }

    /**
     * Load the expected clang-tidy version from the
     * 'class-resources/clang-tidy/version.txt' file
     */
    public static String loadExpectedClangTidyVersion() {
        String content = Resource.of(ClangTidyConfiguration.class, "clang-tidy/version.txt").getContent();
        // Blank lines and lines starting with "//" are skipped, and the remaining lines are
        // trimmed and joined with "\n"; a file with one version line gives exactly that line.
        String expectedVersion = "";
        for (String line : StringUtils.splitLines(content)) {
            if (!line.isEmpty() && !line.startsWith("//")) {
                if (!expectedVersion.isEmpty()) {
                    expectedVersion += "\n";
                }
                expectedVersion += line.trim();
            }
        }
        return expectedVersion;
    }
}
