package com.melnevo.index.findings.clangtidy;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.core.option.ToolCheckOptionTSVUtils;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A small utility that regenerates all config files for ClangTidy.
 */
public class ClangTidyUpdater {

    /**
     * The paths are relative to the working directory, so main has to run from the repository root
     * or the files are written somewhere else.
     */
    private static final String CLASS_RESOURCE_DIRECTORY = "engine/com.melnevo.index/class-resources/com/melnevo/index/configuration/tools/clang-tidy/";
    private static final File EXPECTED_VERSION = new File(CLASS_RESOURCE_DIRECTORY + "version.txt");
    private static final File CHECK_OPTIONS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "check-options.tsv");
    private static final File CHECK_MAPPINGS_TSV = new File(CLASS_RESOURCE_DIRECTORY + "check-mappings.tsv");
    /** The clang-tidy resources of the configuration class, on the class path. */
    private static final String CONFIGURATION_RESOURCES = "/com/melnevo/index/configuration/tools/clang-tidy/";

    /**
     * Static state that is filled by loadCheckOptionsFromClangTidyConfig and read by
     * parseCheckOption; it is never cleared, so repeated calls in the same JVM keep options from
     * earlier runs.
     */
    private static final Set<String> FOUND_CHECK_OPTION_IDS = new HashSet<>();

    /**
     * Generate all files that need to be updated from the current ClangTidy
     * installation. This includes: <br>
     * - Files with Check Options (name, description, type and default value).
     * <br>
     * - List with all rules that should be reported by the ClangTidy analysis
     * <br>
     * - Text file with ClangTidy version.
     */
    public static void main(String... args) throws SolmeRioException, IOException, URISyntaxException {
        // Check options are generated first because later steps depend on state filled here; the
        // mappings are written last and are built from the check-mappings.tsv resource that is
        // already on the classpath.
        FileSystemUtils.writeLines(CHECK_OPTIONS_TSV, generateCheckOptionsTSV());
        FileSystemUtils.writeFileUTF8(EXPECTED_VERSION, generateExpectedVersion());
        ToolCheckOptionTSVUtils.writeToFile(CHECK_MAPPINGS_TSV, generateCheckMappings());
    }

    private static Map<String, CheckMapping> getExistingChecksByCheckId() {
        Resource mappingsFile = Resource.of(ClangTidyUpdater.class, CONFIGURATION_RESOURCES + "check-mappings.tsv");
        // The TreeMap sorts the existing checks by ID, so the retained mappings are written in a
        // stable order.
        return new TreeMap<>(CheckMapping.readMappingsFromTsv(mappingsFile, true, true));
    }

    /**
     * Generate TSV file with a list of all check options, including their
     * readable name, description, type and default value.
     */
    @VisibleForTesting
    public static List<String> generateCheckOptionsTSV() throws IOException {
        List<String> checkOptions = new LinkedList<>();
        // Add header line of TSV file.
        checkOptions.add("Check ID\tOption ID\tReadable Name\tDescription\tType\tDefault Value");
        // Load check options from config file.
        checkOptions.addAll(loadCheckOptionsFromClangTidyConfig());
        // Parse the restructured text documentation for more info on the
        // check's options.
        checkOptions.addAll(readCheckOptionsFromDocumentation());

        // Output all values in ascending order.
        checkOptions = checkOptions.stream().sorted().toList();
        // Sorting puts every line in lexical order, including the header; the header begins with
        // "Check ID", which sorts before lowercase check IDs but not necessarily before every
        // possible entry.
        return checkOptions;
    }

    private static List<String> loadCheckOptionsFromClangTidyConfig() {
        List<String> checkOptions = new LinkedList<>();
        // The dump lists each option as a "- key:" line followed by a "value:" line; the key is
        // remembered until its value line arrives.
        String configDump = ClangTidyRunner.getNonAnalysisCommandLineOutput("--checks=*", "--dump-config").getSecond();
        String optionName = null;
        String keyIdentifier = "- key:";
        String valueIdentifier = "value:";
        for (String line : StringUtils.splitLines(configDump)) {
            line = line.trim();
            if (line.startsWith(keyIdentifier)) {
                optionName = line.substring(keyIdentifier.length()).trim();
            } else if (line.startsWith(valueIdentifier)) {
                String defaultValue = StringUtils.removeSingleQuotes(line.substring(valueIdentifier.length()).trim());
                // A literal null value becomes an empty default cell.
                if (defaultValue.equals("null")) {
                    defaultValue = "";
                }
                // A value line that comes before any key line is ignored.
                if (optionName != null) {
                    // The check ID is the part of the option name before the first dot, so "a.B"
                    // gives check "a".
                    String checkId = StringUtils.getFirstPart(optionName, ".");
                    checkOptions.add(buildOptionsTSVEntry(checkId, optionName, defaultValue));
                    // keep track of which options we have read, so we can
                    // avoid duplicate entries.
                    FOUND_CHECK_OPTION_IDS.add(optionName);
                }
            }
        }
        return checkOptions;
    }

    private static List<String> readCheckOptionsFromDocumentation() throws IOException {
        // Only checks that are already in the existing mappings are looked up; checks new in this
        // clang-tidy version get no options from the documentation.
        Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();
        List<String> checkOptions = new ArrayList<>();
        // Must run after loadCheckOptionsFromClangTidyConfig, because parseCheckOption drops
        // options whose IDs were already recorded by that method.
        for (String checkID : oldVersionChecksById.keySet()) {
            Optional<Resource> descriptionFile = Resource.asOptional(ClangTidyUpdater.class,
                    CONFIGURATION_RESOURCES + "descriptions/" + checkID + ".rst");
            if (descriptionFile.isPresent()) {
                List<String> checkOptionsFromRestructuredText = getCheckOptionsFromRestructuredText(
                        descriptionFile.get().getAsTmpFile());
                checkOptions.addAll(checkOptionsFromRestructuredText);
            }
        }
        return checkOptions;
    }

    private static List<String> getCheckOptionsFromRestructuredText(File rstFile) {
        List<String> checkOptions = new LinkedList<>();
        try {
            List<String> lines = FileSystemUtils.readLinesUTF8(rstFile);
            String rstTitlePrefix = ".. title:: clang-tidy - ";
            // Options that appear before the title line get an empty check name, which gives
            // option names such as ".X".
            String checkName = "";
            for (String line : lines) {
                if (line.startsWith(rstTitlePrefix)) {
                    checkName = StringUtils.stripPrefix(line, ".. title:: clang-tidy - ");
                    continue;
                }

                Optional<String> tsvEntry = parseCheckOption(line, checkName);
                tsvEntry.ifPresent(checkOptions::add);
            }
        } catch (IOException e) {
            // An unreadable file is reported and skipped, so the options returned for it are empty
            // or incomplete.
            System.out.println(e.getMessage());
        }
        return checkOptions;
    }

    private static Optional<String> parseCheckOption(String line, String checkName) {
        String rstOptionPrefix = ".. option:: ";
        if (!line.startsWith(rstOptionPrefix)) {
            // line does not indicate an option
            return Optional.empty();
        }

        String simpleOptionName = StringUtils.stripPrefix(line, rstOptionPrefix);
        // Placeholder option names in angle brackets are not real option IDs and are ignored.
        if (simpleOptionName.startsWith("<")) {
            // option is described in the text, we will just ignore that.
            return Optional.empty();
        }

        String optionName = checkName + "." + simpleOptionName;
        if (FOUND_CHECK_OPTION_IDS.contains(optionName)) {
            // option is already in file
            return Optional.empty();
        }

        // RST files usually only contain the name and not the default value
        // of an option. So in that case we will write an empty cell.
        return Optional.of(buildOptionsTSVEntry(checkName, optionName, ""));
    }

    /**
     * Returns the content for the version.txt file indicating the latest
     * supported version of ClangTidy.
     */
    @VisibleForTesting
    public static String generateExpectedVersion() {
        StringBuilder builder = new StringBuilder();
        // The header line starts with "//", so loadExpectedClangTidyVersion skips it when reading
        // the file back.
        builder.append("// Generated by " + ClangTidyUpdater.class.getSimpleName() + "\n");
        String versionOutput = ClangTidyRunner.determineClangTidyVersion().getSecond();

        for (String line : StringUtils.splitLinesAsList(versionOutput)) {
            // Only the first line containing "LLVM version" is used, starting from that phrase,
            // e.g. "LLVM version 17.0.1". When no line contains it, only the header is written,
            // and version checks will then accept any output.
            if (line.contains("LLVM version")) {
                int startVersionString = line.indexOf("LLVM version");
                String versionString = line.substring(startVersionString).trim();
                builder.append(versionString);
                return builder.toString();
            }
        }
        return builder.toString();
    }

    /**
     * Returns a new list of {@link CheckMapping}s based on the versions of
     * ClangTidy. Checks that are also supported in the new version remain in
     * the list. Removed checks are removed from the list. Newly introduced
     * checks are added to the list.
     */
    @VisibleForTesting
    public static List<CheckMapping> generateCheckMappings() {
        Map<String, CheckMapping> oldVersionChecksById = getExistingChecksByCheckId();
        List<CheckMapping> mappings = new ArrayList<CheckMapping>();

        // Obtain list of check IDs for the currently installed version of
        // ClangTidy.
        String newVersionChecksUnparsed = ClangTidyRunner.getNonAnalysisCommandLineOutput("--checks=*",
                "--list-checks").getSecond();
        // Removes the heading so that only check IDs remain; blank lines and surrounding
        // whitespace are filtered out next.
        newVersionChecksUnparsed = newVersionChecksUnparsed.replace("Enabled checks:", "");
        Set<String> newVersionChecks = new HashSet<>(StringUtils.splitLinesAsList(newVersionChecksUnparsed));
        newVersionChecks = newVersionChecks.stream().map(String::trim).filter(entry -> !entry.isEmpty())
                .collect(Collectors.toSet());

        // Copy existing checks that are still supported in the new ClangTidy
        // version.
        for (String check : oldVersionChecksById.keySet()) {
            if (newVersionChecks.contains(check)) {
                mappings.add(oldVersionChecksById.get(check));
            }
        }

        // Add newly introduced checks as well.
        for (String check : newVersionChecks) {
            if (!oldVersionChecksById.containsKey(check)) {
                CheckMapping mapping = new CheckMapping(check, check, "TODO", "TODO", null);
                mappings.add(mapping);
            }
        }

        return mappings;
    }

    private static String buildOptionsTSVEntry(String checkName, String optionName, String defaultValue) {
        // The option ID is repeated as its readable name, the description is left empty, and the
        // type is always STRING.
        return checkName + "\t" + optionName + "\t" + optionName + "\t" + "" + "\t" + "STRING" + "\t" + defaultValue;
    }
}
