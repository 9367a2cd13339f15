package org.solmerio.lib.commons.filesystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Lists the files below a directory whose relative paths match ANT patterns. */
public final class AntPatternDirectoryScanner {

	/** Not instantiable. */
	private AntPatternDirectoryScanner() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the paths (relative to the base directory, with '/' as separator, sorted) of all files below the base
	 * directory that match one of the include patterns and none of the exclude patterns.
	 */
	public static String[] scan(String baseDirectory, boolean caseSensitive, String[] includePatterns,
			String[] excludePatterns) throws IOException {
		List<Pattern> includes = convertPatterns(includePatterns, caseSensitive);
		List<Pattern> excludes = convertPatterns(excludePatterns, caseSensitive);
		Path base = new File(baseDirectory).toPath();
		if (!Files.isDirectory(base)) {
			throw new IOException("Not a directory: " + baseDirectory);
		}
		List<String> result = new ArrayList<>();
		try (Stream<Path> paths = Files.walk(base)) {
			paths.filter(Files::isRegularFile).forEach(path -> {
				String relativePath = base.relativize(path).toString().replace(File.separatorChar, '/');
				if (matchesAny(includes, relativePath) && !matchesAny(excludes, relativePath)) {
					result.add(relativePath);
				}
			});
		}
		result.sort(null);
		return result.toArray(new String[0]);
	}

	/** Converts the ANT patterns to regular expressions. */
	private static List<Pattern> convertPatterns(String[] antPatterns, boolean caseSensitive) {
		List<Pattern> result = new ArrayList<>(antPatterns.length);
		for (String antPattern : antPatterns) {
			result.add(AntPatternUtils.convertPattern(antPattern, caseSensitive));
		}
		return result;
	}

	/** Returns whether one of the patterns matches the path. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}
}
