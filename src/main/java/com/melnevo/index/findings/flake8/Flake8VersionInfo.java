package com.melnevo.index.findings.flake8;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.error.FormatException;
import org.solmerio.lib.commons.version.Version;

/**
 * Stores the Flake8 version output information on pycodestyle and pyflakes versions as well as plugin versions if
 * given.
 */
record Flake8VersionInfo(Version flake8Version, Map<String, Version> pluginVersions, String pythonVersion) {

	private static final Pattern VERSION_OUTPUT_PATTERN = Pattern.compile("(\\S+)\\s+\\(([^)]+)\\)\\s*(.*)");
	private static final Pattern COMMA_WHITESPACE = Pattern.compile(",\\s+");
	private static final Pattern COLON_WHITESPACE = Pattern.compile(":\\s+");

	/**
	 * Checks whether the installed version is incompatible with the desired version by comparing major and minor
	 * versions for equality. The highest allowed patch version is the one of the desired version, e.g. if {@code desired =
	 * 1.2.4} and {@code current = 1.2.5}, then they are not compatible.
	 */
	private static boolean areVersionsIncompatible(@NonNull Version currentVersion, @NonNull Version otherVersion) {
		// The patch check is one-sided: current 1.2.4 against other 1.2.5 is compatible, but 1.2.5
		// against 1.2.4 is not.
		return currentVersion.getMajor() != otherVersion.getMajor() ||
				currentVersion.getMinor() != otherVersion.getMinor() ||
				currentVersion.getPatch() > otherVersion.getPatch();
	}

	/**
	 * Checks if this instance is compatible with another instance by checking that the flake8 and plugin versions are
	 * equal w.r.t. major and minor numbers and that the other instance has a equal or greater patch number. Missing
	 * plugins cause an incompatible result.
	 */
	public boolean isCompatible(@NonNull Flake8VersionInfo other) {
		if (areVersionsIncompatible(flake8Version, other.flake8Version)) {
			return false;
		}

		// Only this instance's plugins are checked; extra plugins on the other side do not matter.
		for (Map.Entry<String, Version> plugin : pluginVersions.entrySet()) {
			Version thisVersion = plugin.getValue();
			Version otherVersion = other.pluginVersions.get(plugin.getKey());

			if (otherVersion == null || areVersionsIncompatible(thisVersion, otherVersion)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Parses the string output of flake8's {@code --version} command.
	 */
	public static @NonNull Flake8VersionInfo parse(@NonNull String versionString) throws FormatException {
		Map<String, Version> pluginVersions = new HashMap<>();

		// Expects output like "6.1.0 (mccabe: 0.7.0, pycodestyle: 2.11.0) CPython 3.11"; group 1
		// is the flake8 version, group 2 the plugin list, and group 3 the rest.
		Matcher matcher = VERSION_OUTPUT_PATTERN.matcher(versionString);
		if (matcher.find()) {
			Version flake8Version = Version.parseVersion(matcher.group(1));

			String[] commaSeparatedPlugins = COMMA_WHITESPACE.split(matcher.group(2));
			for (String plugin : commaSeparatedPlugins) {
				// A plugin entry with no ": " separator leaves only one element, so reading its
				// version throws ArrayIndexOutOfBoundsException instead of a FormatException.
				String[] pluginNameVersion = COLON_WHITESPACE.split(plugin);
				pluginVersions.put(pluginNameVersion[0], Version.parseVersion(pluginNameVersion[1]));
			}

			String pythonVersion = matcher.group(3);

			return new Flake8VersionInfo(flake8Version, pluginVersions, pythonVersion);
		}

		throw new FormatException("Unexpected version string format: " + versionString);
	}

}
