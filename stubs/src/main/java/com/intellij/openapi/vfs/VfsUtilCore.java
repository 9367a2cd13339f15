// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.io.File;
import java.nio.file.Files;

/** Helpers for virtual files. */
public class VfsUtilCore {

	/** Only for subclasses. */
	protected VfsUtilCore() {
	}

	/** Visits the file and, while the visitor asks for it, its children recursively. */
	public static void visitChildrenRecursively(VirtualFile file, VirtualFileVisitor visitor) {
		if (!visitor.visitFile(file) || !file.isDirectory()) {
			return;
		}
		for (VirtualFile child : file.getChildren()) {
			if (visitor.isFollowSymlinks() || !Files.isSymbolicLink(virtualToIoFile(child).toPath())) {
				visitChildrenRecursively(child, visitor);
			}
		}
	}

	/** The java.io file of the virtual file. */
	public static File virtualToIoFile(VirtualFile file) {
		return new File(file.getPath());
	}

	/** Whether the ancestor is the file (unless strict) or a folder containing it. */
	public static boolean isAncestor(VirtualFile ancestor, VirtualFile file, boolean strict) {
		String ancestorPath = ancestor.getPath();
		String path = file.getPath();
		return (!strict && path.equals(ancestorPath)) || path.startsWith(ancestorPath.endsWith("/") ? ancestorPath : ancestorPath + "/");
	}
}
