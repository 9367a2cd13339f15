package org.solmerio.lib.commons.version;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.error.FormatException;

/** A version made of major, minor and patch number. Ordered by these numbers in that order. */
public final class Version implements Comparable<Version>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final String MAJOR_PROPERTY = "major";
	private static final String MINOR_PROPERTY = "minor";
	private static final String PATCH_PROPERTY = "patch";

	/** Orders by major, then minor, then patch number. */
	private static final Comparator<Version> COMPARATOR = Comparator.comparingInt((Version version) -> version.major)
			.thenComparingInt(version -> version.minor).thenComparingInt(version -> version.patch);

	/** Pattern of a version string: major, optional minor and optional patch number. */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	/** The major version number. */
	@JsonProperty(MAJOR_PROPERTY)
	private final int major;

	/** The minor version number. */
	@JsonProperty(MINOR_PROPERTY)
	private final int minor;

	/** The patch version number. */
	@JsonProperty(PATCH_PROPERTY)
	private final int patch;

	/** Constructor. */
	@JsonCreator
	public Version(@JsonProperty(MAJOR_PROPERTY) int major, @JsonProperty(MINOR_PROPERTY) int minor,
			@JsonProperty(PATCH_PROPERTY) int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/** Constructor for a version with patch number 0. */
	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	/**
	 * Parses a version of the form "major[.minor[.patch]]"; missing numbers are 0.
	 *
	 * @throws FormatException
	 *             if the string is not of this form
	 */
	public static Version parseVersion(String version) throws FormatException {
		Matcher matcher = VERSION_PATTERN.matcher(version.trim());
		if (!matcher.matches()) {
			throw new FormatException("Not a version (major[.minor[.patch]]): " + version);
		}
		return new Version(Integer.parseInt(matcher.group(1)), parseOptionalNumber(matcher.group(2)),
				parseOptionalNumber(matcher.group(3)));
	}

	/** Returns the number, or 0 for null. */
	private static int parseOptionalNumber(String number) {
		if (number == null) {
			return 0;
		}
		return Integer.parseInt(number);
	}

	/** Returns the major version number. */
	public int getMajor() {
		return major;
	}

	/** Returns the minor version number. */
	public int getMinor() {
		return minor;
	}

	/** Returns the patch version number. */
	public int getPatch() {
		return patch;
	}

	/** Returns whether this version lies within the given bounds (both inclusive). */
	public boolean isSatisfied(Version maxVersion, Version minVersion) {
		return compareTo(minVersion) >= 0 && compareTo(maxVersion) <= 0;
	}

	/** Returns whether this version is the same as or later than the given one. */
	public boolean isGreaterOrEqual(Version other) {
		return compareTo(other) >= 0;
	}

	@Override
	public int compareTo(Version other) {
		return COMPARATOR.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Version that && major == that.major && minor == that.minor && patch == that.patch;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch);
	}

	/** Returns the version as "major.minor.patch". */
	@Override
	public String toString() {
		return major + "." + minor + "." + patch;
	}
}
