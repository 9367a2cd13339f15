package org.solmerio.engine.commons.pattern;

import java.io.FileFilter;
import java.io.Serializable;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Decides whether paths are included by a set of ANT include patterns and not excluded by a set of ANT exclude
 * patterns (see {@link AntPatternUtils}). Without include patterns every path not excluded is included.
 */
public class IncludeExcludeAntPatternSupport implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Probe appended to a directory path to stand for any direct child. */
	private static final String CHILD_PROBE = "/\u0001";

	/** Probe appended to a directory path to stand for any deeper descendant. */
	private static final String DESCENDANT_PROBE = "/\u0001/\u0001";

	/** Whether the patterns are matched case sensitively. */
	private final boolean caseSensitive;

	/** The include patterns as given. */
	private final List<String> includePatterns = new ArrayList<>();

	/** The exclude patterns as given. */
	private final List<String> excludePatterns = new ArrayList<>();

	/** The compiled include patterns. */
	private final List<Pattern> includeRegexes = new ArrayList<>();

	/** The compiled exclude patterns. */
	private final List<Pattern> excludeRegexes = new ArrayList<>();

	/** Creates a case sensitive support without patterns. */
	public IncludeExcludeAntPatternSupport() {
		this(true, null, null);
	}

	/** Creates a case sensitive support with the given patterns (each may be {@code null}). */
	public IncludeExcludeAntPatternSupport(Collection<String> includePatterns, Collection<String> excludePatterns) {
		this(true, includePatterns, excludePatterns);
	}

	/** Creates a support with the given case sensitivity and patterns (each may be {@code null}). */
	public IncludeExcludeAntPatternSupport(boolean caseSensitive, Collection<String> includePatterns,
			Collection<String> excludePatterns) {
		this.caseSensitive = caseSensitive;
		if (includePatterns != null) {
			includePatterns.forEach(this::addIncludePattern);
		}
		if (excludePatterns != null) {
			excludePatterns.forEach(this::addExcludePattern);
		}
	}

	/** Adds an ANT include pattern. */
	public void addIncludePattern(String pattern) {
		includePatterns.add(pattern);
		includeRegexes.add(AntPatternUtils.convertPattern(pattern, caseSensitive));
	}

	/** Adds an ANT exclude pattern. */
	public void addExcludePattern(String pattern) {
		excludePatterns.add(pattern);
		excludeRegexes.add(AntPatternUtils.convertPattern(pattern, caseSensitive));
	}

	/** Returns the include patterns as given. */
	public UnmodifiableList<String> getIncludePatterns() {
		return CollectionUtils.asUnmodifiable(includePatterns);
	}

	/** Returns the exclude patterns as given. */
	public UnmodifiableList<String> getExcludePatterns() {
		return CollectionUtils.asUnmodifiable(excludePatterns);
	}

	/**
	 * Returns whether the path (with '/' or '\' as separator) matches an include pattern (or there are none) and no
	 * exclude pattern.
	 */
	public boolean isIncluded(String path) {
		String normalizedPath = normalize(path);
		if (matchesAny(excludeRegexes, normalizedPath)) {
			return false;
		}
		return includeRegexes.isEmpty() || matchesAny(includeRegexes, normalizedPath);
	}

	/**
	 * Returns whether some path below the given directory path may be included: false if an exclude pattern covers
	 * everything below the directory or if no include pattern can match a path below it.
	 */
	public boolean canSubPathsBeIncluded(String directoryPath) {
		String normalizedPath = normalize(directoryPath);
		if (normalizedPath.endsWith("/")) {
			normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
		}
		for (Pattern exclude : excludeRegexes) {
			if (exclude.matcher(normalizedPath + CHILD_PROBE).matches()
					&& exclude.matcher(normalizedPath + DESCENDANT_PROBE).matches()) {
				return false;
			}
		}
		if (includeRegexes.isEmpty()) {
			return true;
		}
		String prefix = normalizedPath.isEmpty() ? "" : normalizedPath + "/";
		for (Pattern include : includeRegexes) {
			// A match that ran into the end of the input could go on to match a longer path
			Matcher matcher = include.matcher(prefix);
			if (matcher.matches() || matcher.hitEnd()) {
				return true;
			}
		}
		return false;
	}

	/** Returns a filter accepting the files whose path relative to the base directory is included. */
	public FileFilter getRelativeFileFilter(Path baseDirectory) {
		return file -> file.isFile() && isIncluded(baseDirectory.relativize(file.toPath()).toString());
	}

	/** Returns whether any of the patterns matches the path. */
	private static boolean matchesAny(List<Pattern> patterns, String path) {
		for (Pattern pattern : patterns) {
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}

	/** Uses '/' as the only separator. */
	private static String normalize(String path) {
		return path.replace('\\', '/');
	}
}
