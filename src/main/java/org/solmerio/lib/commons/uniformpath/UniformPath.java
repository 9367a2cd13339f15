package org.solmerio.lib.commons.uniformpath;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * An absolute uniform path: a {@link EType type} and a list of segments. Its string form is the type prefix (none for
 * {@link EType#CODE}) followed by the segments, all separated by "/", e.g. "src/a/Foo.java" or
 * "-test-execution-/a/b/testFoo". A "/" inside a segment is escaped as "\/" (see {@link #escapeSegment(String)}).
 * Segments are kept in this escaped form. Instances are immutable.
 */
public final class UniformPath implements IUniformPath, Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator of the segments. */
	static final String SEPARATOR = "/";

	/** Character that escapes a following {@link #SEPARATOR} inside a segment. */
	private static final char ESCAPE_CHARACTER = '\\';

	/** The type of a uniform path, shown as prefix segment in its string form. */
	public enum EType {

		/** Code (and other repository file) paths. They have no prefix. */
		CODE(""),

		/** Paths of test executions. */
		TEST_EXECUTION("-test-execution-"),

		/** Paths of execution units, i.e. coverage units that are no single test. */
		EXECUTION_UNIT("-execution-unit-"),

		/** Paths of non-code artifacts, such as the outputs of external processes (test executions, logs, ...). */
		NON_CODE("-non-code-"),

		/** Paths of issues (and of metrics on issues). */
		ISSUES("-issues-"),

		/** Paths of architecture artifacts (components and their component-to-file edges). */
		ARCHITECTURE("-architectures-");

		/** The prefix segment. */
		private final String prefix;

		EType(String prefix) {
			this.prefix = prefix;
		}

		/** Returns the prefix segment of paths of this type (empty for {@link #CODE}). */
		public String getPrefix() {
			return prefix;
		}

		/** Returns the type with the given ordinal, as stored in a single byte. */
		public static EType valueOf(byte ordinal) {
			EType[] types = values();
			Preconditions.checkArgument(ordinal >= 0 && ordinal < types.length, "Unknown uniform path type ordinal %s",
					ordinal);
			return types[ordinal];
		}

		/** Returns the type whose prefix is the given segment, or {@code null} if there is none. */
		private static EType fromPrefixSegment(String segment) {
			for (EType type : values()) {
				if (!type.prefix.isEmpty() && type.prefix.equals(segment)) {
					return type;
				}
			}
			return null;
		}
	}

	/** The type of the path. */
	private final EType type;

	/** The escaped segments (unmodifiable). */
	private final List<String> segments;

	private UniformPath(EType type, List<String> segments) {
		this.type = Objects.requireNonNull(type, "type");
		this.segments = List.copyOf(segments);
		for (String segment : this.segments) {
			checkSegment(segment);
		}
		Preconditions.checkArgument(
				type != EType.CODE || this.segments.isEmpty()
						|| EType.fromPrefixSegment(this.segments.get(0)) == null,
				"A code path must not start with a type prefix: %s", this.segments);
	}

	/** Returns the root path of the given type, which has no segments. */
	public static UniformPath of(EType type) {
		return new UniformPath(type, List.of());
	}

	/** Creates a path of the given type from the given (already escaped) segments. */
	public static UniformPath of(EType type, List<String> segments) {
		return new UniformPath(type, segments);
	}

	/**
	 * Creates a path of the given type from the given (already escaped) segments, e.g. as read back from a store. Same
	 * as {@link #of(EType, List)}.
	 */
	public static UniformPath ofSegments(EType type, Collection<String> segments) {
		return new UniformPath(type, new ArrayList<>(segments));
	}

	/** Returns the root of all test execution paths. */
	public static UniformPath testExecutionRoot() {
		return of(EType.TEST_EXECUTION);
	}

	/**
	 * Parses the string form of a path (see {@link #toString()}). The type is taken from the first segment if it is a
	 * type prefix, otherwise the path is a {@link EType#CODE} path.
	 *
	 * @throws IllegalArgumentException
	 *             if the path has empty segments, e.g. "a//b", "/a" or "a/"
	 */
	public static UniformPath parse(String path) {
		List<String> segments = splitSegments(path, false);
		if (!segments.isEmpty()) {
			EType type = EType.fromPrefixSegment(segments.get(0));
			if (type != null) {
				return new UniformPath(type, segments.subList(1, segments.size()));
			}
		}
		return new UniformPath(EType.CODE, segments);
	}

	/** Returns whether the string is a valid path, i.e. can be {@link #parse(String) parsed}. */
	public static boolean isValidPath(String path) {
		if (path == null) {
			return false;
		}
		try {
			parse(path);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Parses a path of the given type from its segments string without type prefix (see
	 * {@link #getPathSegmentsString()}).
	 *
	 * @throws IllegalArgumentException
	 *             if the path has empty segments
	 */
	public static UniformPath parse(EType type, String pathSegments) {
		return new UniformPath(type, splitSegments(pathSegments, false));
	}

	/** Escapes the given raw string, so it can be used as a single segment: each "/" becomes "\/". */
	public static String escapeSegment(String segment) {
		return segment.replace(SEPARATOR, ESCAPE_CHARACTER + SEPARATOR);
	}

	/** Reverses {@link #escapeSegment(String)}: each "\/" becomes "/". */
	public static String unescapeSegment(String segment) {
		return segment.replace(ESCAPE_CHARACTER + SEPARATOR, SEPARATOR);
	}

	/** Returns the type of the path. */
	public EType getType() {
		return type;
	}

	/** Returns whether this is a path of a test execution. */
	public boolean isTestExecutionPath() {
		return type == EType.TEST_EXECUTION;
	}

	/** Returns whether this is a path of a non-code artifact. */
	public boolean isNonCodePath() {
		return type == EType.NON_CODE;
	}

	/** Returns whether this is an issue path. */
	public boolean isIssuePath() {
		return type == EType.ISSUES;
	}

	/** Returns whether this is a code path (a path of a repository file or folder). */
	public boolean isCodePath() {
		return type == EType.CODE;
	}

	/** Returns whether this is the path of an architecture artifact. */
	public boolean isArchitecturePath() {
		return type == EType.ARCHITECTURE;
	}

	/** Returns the root of all code paths. */
	public static UniformPath codeRoot() {
		return of(EType.CODE);
	}

	/**
	 * Returns the segments after the first occurrence of the given segment as relative path, e.g. "x/y.java" for the
	 * path "-architectures-/A/-src-/x/y.java" and the segment "-src-". If the segment does not occur, all segments
	 * are returned.
	 */
	public RelativeUniformPath getSubPathAfter(String segment) {
		int index = segments.indexOf(segment);
		return RelativeUniformPath.of(segments.subList(index + 1, segments.size()));
	}

	/** Returns the last (escaped) segment, e.g. the file name, or the empty string for a root path. */
	public String getLastSegment() {
		if (segments.isEmpty()) {
			return "";
		}
		return segments.get(segments.size() - 1);
	}

	/** Returns the escaped segments of the path, without type prefix. */
	@Override
	public List<String> getPathSegments() {
		return segments;
	}

	/** Returns the segments joined by "/", without type prefix. The inverse of {@link #parse(EType, String)}. */
	public String getPathSegmentsString() {
		return String.join(SEPARATOR, segments);
	}

	/** Returns the path of the same type with the segments of the given relative path appended. */
	public UniformPath resolve(RelativeUniformPath relativePath) {
		List<String> resolvedSegments = new ArrayList<>(segments);
		resolvedSegments.addAll(relativePath.getPathSegments());
		return new UniformPath(type, resolvedSegments);
	}

	/** Returns the string form: the type prefix (if any) and the segments, separated by "/". */
	@JsonValue
	@Override
	public String toString() {
		if (type.getPrefix().isEmpty()) {
			return getPathSegmentsString();
		}
		if (segments.isEmpty()) {
			return type.getPrefix();
		}
		return type.getPrefix() + SEPARATOR + getPathSegmentsString();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof UniformPath that)) {
			return false;
		}
		return type == that.type && segments.equals(that.segments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, segments);
	}

	/**
	 * Splits the path string at each "/" that is not escaped by a preceding backslash. The empty string gives no
	 * segments. If {@code dropEmptySegments} is set, empty segments (from leading, trailing or doubled slashes) are
	 * dropped, otherwise they are rejected.
	 */
	static List<String> splitSegments(String path, boolean dropEmptySegments) {
		Objects.requireNonNull(path, "path");
		List<String> result = new ArrayList<>();
		if (path.isEmpty()) {
			return result;
		}
		int start = 0;
		for (int i = 0; i <= path.length(); i++) {
			if (i < path.length() && !isUnescapedSeparatorAt(path, i)) {
				continue;
			}
			String segment = path.substring(start, i);
			if (!segment.isEmpty()) {
				result.add(segment);
			} else if (!dropEmptySegments) {
				throw new IllegalArgumentException("Uniform path \"" + path + "\" has an empty segment");
			}
			start = i + 1;
		}
		return result;
	}

	/** Checks that the given escaped segment is not empty and has no unescaped separator. */
	static void checkSegment(String segment) {
		Preconditions.checkArgument(segment != null && !segment.isEmpty(), "Uniform path segments must not be empty");
		for (int i = 0; i < segment.length(); i++) {
			Preconditions.checkArgument(!isUnescapedSeparatorAt(segment, i),
					"Uniform path segment \"%s\" contains an unescaped \"/\"", segment);
		}
	}

	/** Returns whether the character at the given index is a "/" that is not preceded by a backslash. */
	private static boolean isUnescapedSeparatorAt(String text, int index) {
		return text.charAt(index) == SEPARATOR.charAt(0) && (index == 0 || text.charAt(index - 1) != ESCAPE_CHARACTER);
	}
}
