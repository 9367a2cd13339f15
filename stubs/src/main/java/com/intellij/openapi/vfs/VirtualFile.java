// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/** A file or folder of the local file system, known by its absolute path; got from {@link LocalFileSystem}. */
public class VirtualFile {

	private final File file;

	/* package */ VirtualFile(File file) {
		this.file = file;
	}

	/** The absolute path with '/' as separator. */
	public String getPath() {
		return file.getPath().replace(File.separatorChar, '/');
	}

	/** The file name. */
	public String getName() {
		return file.getName();
	}

	/** The extension without the dot, or null if the name has none. */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	/** Whether this is a folder. */
	public boolean isDirectory() {
		return file.isDirectory();
	}

	/** The parent folder, or null for a root. */
	public VirtualFile getParent() {
		File parent = file.getParentFile();
		return parent == null ? null : new VirtualFile(parent);
	}

	/** The children of a folder sorted by name; empty for a file. */
	public VirtualFile[] getChildren() {
		File[] children = file.listFiles();
		if (children == null) {
			return new VirtualFile[0];
		}
		return Arrays.stream(children).sorted(Comparator.comparing(File::getName)).map(VirtualFile::new)
				.toArray(VirtualFile[]::new);
	}

	/** The file system of this file. */
	public VirtualFileSystem getFileSystem() {
		return LocalFileSystem.getInstance();
	}

	/** Reads the whole content. */
	public byte[] contentsToByteArray() throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** The charset of the content; the stand-in reads every file as UTF-8. */
	public Charset getCharset() {
		return StandardCharsets.UTF_8;
	}

	/** The length in bytes. */
	public long getLength() {
		return file.length();
	}

	/**
	 * Equal by path here, as each lookup makes a new object; the platform keeps one object per
	 * file.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof VirtualFile && file.equals(((VirtualFile) other).file);
	}

	@Override
	public int hashCode() {
		return file.hashCode();
	}

	@Override
	public String toString() {
		return "file://" + getPath();
	}
}
