package org.solmerio.lib.commons.filesystem;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

/** Utility methods for files and streams. */
public final class FileSystemUtils {

	private FileSystemUtils() {
		// utility class
	}

	/**
	 * Deletes the given file, or the given directory with all its contents, as far as possible. Files that cannot be
	 * deleted are left in place without an error; use {@link #deleteRecursively(Path)} to get one.
	 */
	public static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		// Symbolic links to directories are deleted, not followed
		if (children != null && !Files.isSymbolicLink(file.toPath())) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Deletes the given file, or the given directory with all its contents. Does nothing if the path does not exist.
	 * Symbolic links are deleted, not followed.
	 *
	 * @throws IOException
	 *             if something cannot be deleted
	 */
	public static void deleteRecursively(Path path) throws IOException {
		if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
			return;
		}
		Files.walkFileTree(path, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
				Files.delete(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path directory, IOException exception) throws IOException {
				if (exception != null) {
					throw exception;
				}
				Files.delete(directory);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/** Reads the whole stream as text in the given encoding. The stream is not closed. */
	public static String readStream(InputStream stream, Charset charset) throws IOException {
		return new String(stream.readAllBytes(), charset);
	}

	/**
	 * Fills the whole buffer from the stream, reading as often as needed.
	 *
	 * @throws EOFException
	 *             if the stream ends before the buffer is full
	 */
	public static void safeRead(InputStream stream, byte[] buffer) throws IOException {
		int read = stream.readNBytes(buffer, 0, buffer.length);
		if (read < buffer.length) {
			throw new EOFException("Expected " + buffer.length + " bytes but the stream ended after " + read);
		}
	}

	/** Returns whether the given path is absolute on this platform. */
	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}
}
