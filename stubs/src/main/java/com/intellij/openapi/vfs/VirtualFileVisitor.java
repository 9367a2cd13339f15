// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** Visits files for {@link VfsUtilCore#visitChildrenRecursively}. */
public abstract class VirtualFileVisitor {

	/** Options of a visit. */
	public static final class Option {
		private Option() {
		}
	}

	/** Do not descend into symbolic links. */
	public static final Option NO_FOLLOW_SYMLINKS = new Option();

	private final boolean followSymlinks;

	/** Creates a visitor with the options. */
	protected VirtualFileVisitor(Option... options) {
		this.followSymlinks = !java.util.Arrays.asList(options).contains(NO_FOLLOW_SYMLINKS);
	}

	/** Visits a file; returns whether the children of a folder are visited. */
	public boolean visitFile(VirtualFile file) {
		return true;
	}

	/* package */ boolean isFollowSymlinks() {
		return followSymlinks;
	}
}
