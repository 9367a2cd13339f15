package org.solmerio.engine.index.repository.svn;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class encapsulates a single target of an svn:external property, i.e. the
 * remote and local URLs of the external target and the supporting methods to
 * resolve the paths at which they can be found.
 * <p>
 * All paths handled via this class must be uniform paths and starting and
 * trailing slashes are stripped if present.
 */
public class SvnExternalTarget implements Serializable {

	/** Serial version ID. */
	private static final long serialVersionUID = 1L;

	/**
	 * The path of the svn:externals target relative to the externals source
	 * folder. Must not start or trail with '/'.
	 */
	private final String localPath;

	/**
	 * The svn root URL this svn:external entry resolved to. Always has a
	 * trailing slash.
	 */
	private final String repositoryRoot;

	/**
	 * The path under the svn root of the resolved svn:external entry. Never
	 * starting or trailing with '/'.
	 */
	private final String repositorySuffix;

	/**
	 * Revision the svn:external is pointing to or
	 * {@link SvnExternalsInfo#NO_REVISION} if not fixed.
	 */
	private final long fixedRevision;

	/** Creates a new {@link SvnExternalTarget}. */
	public SvnExternalTarget(String localPath, String repositoryRoot,
			String repositorySuffix, long fixedRevision) {
		this.localPath = trimSlashes(localPath);
		// The root is kept with a trailing slash so that callers can strip it from full URLs and
		// leave a suffix without a leading slash.
		this.repositoryRoot = ensureTrailingSlash(repositoryRoot);
		this.repositorySuffix = trimSlashes(repositorySuffix);
		this.fixedRevision = fixedRevision;
	}

	/** Ensures that the given URL has a trailing slash. */
	private static String ensureTrailingSlash(String url) {
		return StringUtils.ensureEndsWith(url, "/");
	}

	/** Strips starting and trailing slashes from a path. */
	public static String trimSlashes(String path) {
		if (path == null) {
			return null;
		}
		return StringUtils.stripSuffix(StringUtils.stripPrefix(path, "/"), "/");
	}

	/** Returns {@link #localPath}. */
	public String getLocalPath() {
		return localPath;
	}

	/** Returns {@link #repositoryRoot}. */
	public String getRepositoryRoot() {
		return repositoryRoot;
	}

	/** Returns {@link #repositorySuffix}. */
	public String getRepositorySuffix() {
		return repositorySuffix;
	}

	/** Returns {@link #fixedRevision}. */
	public long getFixedRevision() {
		return fixedRevision;
	}

	/**
	 * Resolves a working copy path relative to the external's local path into
	 * an absolute repository path relative to the external's repository root as
	 * configured in the index.
	 * 
	 * <ul>
	 * <li>Must lie below {@link #localPath}
	 * <li>Input: may or may not have starting or trailing slashes
	 * <li>Result: repository server style: does <b>not</b> start or trail with
	 * slashes
	 * </ul>
	 */
	public String resolveWcToServerPath(String path) {
		// Example: suffix "lib", localPath "ext", input "/ext/a/b.java/" gives "lib/a/b.java".
		// Because plain string prefix stripping is used, "extra/x" would also lose "ext".
		return trimSlashes(UniformPathUtils.concatenate(repositorySuffix,
				trimSlashes(StringUtils.stripPrefix(trimSlashes(path),
						localPath))));
	}

	/**
	 * Check if {@link #repositorySuffix} is a parent of the given server path
	 * (i.e. if {@link #resolveWcToServerPath(String)} <b>could</b> be used to
	 * get this {@link SvnExternalTarget} for this path).
	 */
	public boolean containsServerPath(String path) {
		// An empty suffix means the external points at the repository root, which contains every
		// path; the "/" check keeps "lib" from matching "library".
		return repositorySuffix.isEmpty() || repositorySuffix.equals(path)
				|| path.startsWith(repositorySuffix + "/");
	}

	/**
	 * Resolves the server style, absolute svn-path relative to the repository
	 * root as configured in the index into a local working copy path relative
	 * to the external's local path which is mapped on this work copy.
	 * 
	 * <ul>
	 * <li>Must lie below {@link #repositorySuffix}
	 * <li>Input: must be repository server style: never starts or trails with
	 * '/' and is normalized
	 * <li>Result: working copy style: does <b>not</b> start or trail with slashes
	 * </ul>
	 */
	public String resolveServerToWcPath(String path) {
		// Mirror of resolveWcToServerPath: suffix "lib", localPath "ext", input "lib/a" gives
		// "ext/a".
		return trimSlashes(UniformPathUtils.concatenate(localPath,
				trimSlashes(StringUtils.stripPrefix(trimSlashes(path),
						repositorySuffix))));
	}

	/** Returns whether {@link #fixedRevision} is a fixed target revision. */
	public boolean hasFixedRevision() {
		// Zero is the reserved "not fixed" value, so a target pinned to revision 0 counts as
		// unpinned.
		return fixedRevision != SvnExternalsInfo.NO_REVISION;
	}

	/**
	 * Copies the {@link SvnExternalTarget} with a prefixed
	 * {@link #localPath}.
	 */
	public SvnExternalTarget copyWithPrefixedLocalPath(String prefixPath) {
		// The prefix is trimmed so that it joins cleanly with the already trimmed local path; the
		// constructor trims the result again.
		String newLocalPath = UniformPathUtils.concatenate(
				trimSlashes(prefixPath), localPath);
		return new SvnExternalTarget(newLocalPath, repositoryRoot,
				repositorySuffix, fixedRevision);
	}

	@Override
	public String toString() {
		return "ExternalTarget [localPath=" + localPath + ", repositoryRoot="
				+ repositoryRoot + ", repositorySuffix=" + repositorySuffix
				+ ", fixedRevision=" + fixedRevision + "]";
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPath, repositoryRoot, repositorySuffix,
				fixedRevision);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SvnExternalTarget)) {
			return false;
		}
		SvnExternalTarget other = (SvnExternalTarget) obj;
		// Every field takes part, matching hashCode, so updateFromLogEntry records a change
		// whenever any field differs.
		return localPath.equals(other.localPath)
				&& repositoryRoot.equals(other.repositoryRoot)
				&& repositorySuffix.equals(other.repositorySuffix)
				&& fixedRevision == other.fixedRevision;
	}

}
