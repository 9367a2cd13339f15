// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.io.File;

/** The local file system: finds existing files by path. */
public class LocalFileSystem extends VirtualFileSystem {

	private static final LocalFileSystem INSTANCE = new LocalFileSystem();

	/** The local file system. */
	public static LocalFileSystem getInstance() {
		return INSTANCE;
	}

	@Override
	public String getProtocol() {
		return "file";
	}

	/** The file at the path, or null if it does not exist. */
	public VirtualFile findFileByPath(String path) {
		return findFileByIoFile(new File(path));
	}

	/** The file for the java.io file, or null if it does not exist. */
	public VirtualFile findFileByIoFile(File file) {
		File normalized = file.toPath().toAbsolutePath().normalize().toFile();
		return normalized.exists() ? new VirtualFile(normalized) : null;
	}
}
