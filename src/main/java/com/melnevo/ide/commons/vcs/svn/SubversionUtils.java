package com.melnevo.ide.commons.vcs.svn;

import java.net.URI;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utilities to extract information from Subversion repository URIs. */
public class SubversionUtils {

	/**
	 * Matches optional project names like "aProjectName/" in front of the trunk or
	 * branches directory.
	 */
	private static final String OPTIONAL_PROJECT_REGEX = "([^/]+/)?";
	/**
	 * Matches paths, e.g. "/subDir". If not present then the branch name is at the
	 * very end.
	 */
	private static final String OPTIONAL_SUB_PATH_REGEX = "(/.*)?";

	/**
	 * Matches repository relative paths in the trunk, using "/" as the path
	 * segment separator.
	 */
	private static final Pattern TRUNK_PATTERN = Pattern
			.compile("^/?" + OPTIONAL_PROJECT_REGEX + "trunk" + OPTIONAL_SUB_PATH_REGEX + "$");

	/**
	 * The branch name is the single segment after "branches/", e.g. "proj/branches/feature-1/src"
	 * yields "feature-1"; at most one project segment may precede "branches".
	 */
	private static final Pattern BRANCH_NAME_PATTERN = Pattern
			.compile("^/?" + OPTIONAL_PROJECT_REGEX + "branches/(?<branchName>[^/]+)" + OPTIONAL_SUB_PATH_REGEX + "$");

	/**
	 * Extracts the branch name from the given resource URI.
	 *
	 * @param resourceUri       the resource URI
	 * @param repositoryRootUri the repository root URI
	 * @return the branch name ("trunk" for the main branch, the directory name
	 *         below "branches" for other branches), or empty if the path is in
	 *         neither
	 */
	public static Optional<String> guessBranchName(URI resourceUri, URI repositoryRootUri) {
		// Both URIs must be absolute, otherwise relativize cannot tell whether the resource lies
		// below the root.
		if (!resourceUri.isAbsolute()) {
			throw new IllegalArgumentException(
					String.format("SVN repository resource URI is not absolute: <%s>", resourceUri));
		} else if (!repositoryRootUri.isAbsolute()) {
			throw new IllegalArgumentException(
					String.format("SVN repository root URI is not absolute: <%s>", repositoryRootUri));
		}

		// relativize returns the resource URI unchanged when the root is not a prefix of it
		// (different scheme, authority or path), so an absolute result means the resource lies
		// outside this repository.
		URI relativeRepositoryPath = repositoryRootUri.relativize(resourceUri);
		if (relativeRepositoryPath.isAbsolute()) {
			throw new IllegalArgumentException(String.format(
					"Expected relative URI but got <%s> from resource URI <%s> and expected prefixing root URI <%s>.",
					relativeRepositoryPath, resourceUri, repositoryRootUri));
		}

		String path = relativeRepositoryPath.getPath();
		// Trunk is tested first; a path like "trunk/branches/x/..." therefore counts as trunk, not
		// as branch "x".
		if (TRUNK_PATTERN.matcher(path).find()) {
			return Optional.of("trunk");
		}

		Matcher branchNameMatcher = BRANCH_NAME_PATTERN.matcher(path);
		if (branchNameMatcher.find()) {
			return Optional.of(branchNameMatcher.group("branchName"));
		}

		return Optional.empty();
	}
}
