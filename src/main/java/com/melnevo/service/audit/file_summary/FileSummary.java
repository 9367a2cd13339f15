package com.melnevo.service.audit.file_summary;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.analysis.structure.LOCAnalyzer;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * This class is used to calculate a file summary for a given folder in the local
 * file system.
 */
public class FileSummary {

    /**
     * Collection containing the information of the LoC for each file type
     */
    private CounterSet<String> linesOfCodeMap;

    /**
     * Matcher deciding which relative paths are part of the summary
     */
    protected IncludeExcludeAntPatternSupport patternMatcher;

    /**
     * Constructor for the class.
     *
     * @param path String containing the path to the folder on the local
     *             filesystem for which the summary should be produced
     * @param includeGlobs List of ant patterns for paths in the file summary.
     * @param excludeGlobs List of ant patterns for paths excluded from the file
     *             summary.
     * @throws IOException if {@code path} is not an existing directory
     * @throws SolmeRioException if the include and exclude globs cannot be
     *             processed.
     */
    public FileSummary(String path, List<String> includeGlobs, List<String> excludeGlobs) throws IOException,
            SolmeRioException {
        this.patternMatcher = new IncludeExcludeAntPatternSupport(false, includeGlobs, excludeGlobs);
        this.linesOfCodeMap = new CounterSet<>();
        createFileSummary(path);
    }

    /**
     * Returns the information for all recognized file types sorted in descending
     * line of code number.
     */
    public PairList<String, Integer> getAllLocSorted() {
        PairList<String, Integer> result = new PairList<>(linesOfCodeMap.toMap());
        result.sort(Comparator.comparing(ImmutablePair::getSecond));
        return result.reverse();
    }

    /**
     * Traverse the hierarchy of the root directory and cluster them in
     * {@link #linesOfCodeMap} based on their file type and collect their line of
     * code (LoC) numbers.
     */
    private void createFileSummary(String directoryName) throws IOException {
        Path directory = Paths.get(directoryName);
        if (!Files.isDirectory(directory)) {
            throw new IOException("The path " + directory + " does not denote an existing directory!");
        }
        try (Stream<Path> paths = Files
                .walk(directory)
                .filter(path -> Files.isRegularFile(path))
                .filter(path -> isIncludedInSummary(directory.relativize(path)))) {
            paths.forEach(path -> {
                try {
                    String fileType = FileSystemUtils.getFileExtension(path.toFile()).toLowerCase();
                    int loc = calculateLinesOfCode(path);
                    linesOfCodeMap.inc(fileType, loc);
                } catch (IOException ioException) {
                    // Hack to get exception out again
                    throw new UncheckedIOException(ioException);
                }
            });
        } catch (UncheckedIOException e) {
            throw e.getCause();
        }
    }

    /** Returns whether the file at the given path shall be part of the file summary. */
    private boolean isIncludedInSummary(Path relativePath) {
        return patternMatcher.isIncluded(relativePath.toString());
    }

    /** Calculates the lines of code in a file. */
    private static int calculateLinesOfCode(Path path) throws IOException {
        Charset charset = StandardCharsets.ISO_8859_1;
        try (Reader reader = Files.newBufferedReader(path, charset)) {
            return LOCAnalyzer.countLoc(reader);
        }
    }
}
