package org.solmerio.lib.commons.filesystem;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.StandardCopyOption;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Properties;
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.util.zip.GZIPInputStream;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for files and streams. */
public final class FileSystemUtils {

	private FileSystemUtils() {
		// utility class
	}

	/** Returns the directory for temporary files (the system property {@code java.io.tmpdir}). */
	public static File getTmpDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/**
	 * Creates the given directory and its missing parents, unless it exists.
	 *
	 * @throws IOException
	 *             if it cannot be created or exists as file.
	 */
	public static void ensureDirectoryExists(File directory) throws IOException {
		Files.createDirectories(directory.toPath());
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

	/** Reads the whole (rest of the) stream as bytes. The stream is not closed. */
	public static byte[] readStreamBinary(InputStream stream) throws IOException {
		return stream.readAllBytes();
	}

	/** Returns the home directory of the current user. */
	public static File getUserHomeDir() {
		return new File(System.getProperty("user.home"));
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

	/** Returns whether the given file exists, is a regular file and can be read. */
	public static boolean isReadableFile(File file) {
		return file.isFile() && file.canRead();
	}

	/** Reads the given file as text in UTF-8. */
	public static String readFileUTF8(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Reads the given properties file (in the ISO 8859-1 format of {@link Properties#load(InputStream)}). */
	public static Properties readPropertiesFile(File file) throws IOException {
		Properties properties = new Properties();
		try (InputStream stream = Files.newInputStream(file.toPath())) {
			properties.load(stream);
		}
		return properties;
	}

	/**
	 * Joins the given paths with "/", adding a separator only where none is, e.g. {@code "/home/a"} and
	 * {@code "b.txt"} give {@code "/home/a/b.txt"}. Empty paths are skipped.
	 */
	public static String concatenatePaths(String... paths) {
		StringBuilder result = new StringBuilder();
		for (String path : paths) {
			if (path == null || path.isEmpty()) {
				continue;
			}
			if (result.length() > 0 && result.charAt(result.length() - 1) != '/' && !path.startsWith("/")) {
				result.append('/');
			}
			result.append(path);
		}
		return result.toString();
	}

	/**
	 * Returns the extension of the given file name or path without the dot, e.g. {@code "gz"} for
	 * {@code "a.tar.gz"}, or {@code null} if its last segment has no dot.
	 */
	public static String getFileExtension(String path) {
		String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0) {
			return null;
		}
		return name.substring(dotIndex + 1);
	}

	/** Returns the extension of the file's name without the dot, or {@code null} if it has none. */
	public static String getFileExtension(File file) {
		return getFileExtension(file.getName());
	}

	/** Returns whether the given path is absolute on this platform. */
	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	/** Name of the UTF-8 encoding, e.g. for {@link java.net.URLEncoder}. */
	public static final String UTF8_ENCODING = StandardCharsets.UTF_8.name();

	/** Path of the directory for temporary files. */
	public static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir");

	/** Reads the stream to its end as UTF-8 text. The stream is not closed. */
	public static String readStreamUTF8(InputStream stream) throws IOException {
		return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Reads the file as UTF-8 text. */
	public static String readFile(File file) throws IOException {
		return Files.readString(file.toPath(), StandardCharsets.UTF_8);
	}

	/** Reads the file as text in the given encoding. */
	public static String readFile(File file, Charset encoding) throws IOException {
		return Files.readString(file.toPath(), encoding);
	}

	/** Writes the text to the file in UTF-8, creating the parent directories if needed. */
	public static void writeFile(File file, String content) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Replaces the backslashes in the path by forward slashes. */
	public static String normalizeSeparators(String path) {
		return path.replace('\\', '/');
	}

	/**
	 * Returns the name with every character other than letters, digits, '.', '-' and '_' replaced by '_', so it can
	 * be used as file name.
	 */
	public static String toSafeFilename(String name) {
		return name.replaceAll("[^a-zA-Z0-9._-]", "_");
	}

	/**
	 * Returns a stream of the decompressed content if the given stream holds gzip data (recognized by its magic
	 * number), else the given stream.
	 */
	public static InputStream autoDecompressStream(BufferedInputStream stream) throws IOException {
		stream.mark(2);
		int first = stream.read();
		int second = stream.read();
		stream.reset();
		if (first == (GZIPInputStream.GZIP_MAGIC & 0xFF) && second == (GZIPInputStream.GZIP_MAGIC >> 8)) {
			return new GZIPInputStream(stream);
		}
		return stream;
	}

	/** Closes the given closeable (which may be null), ignoring exceptions. */
	public static void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing left to do about a failing close
		}
	}

	/** The UTF-8 charset. */
	public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

	/** Pattern of a data size: a number optionally followed by a unit such as B, KB or KiB. */
	private static final Pattern DATA_SIZE_PATTERN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?)\\s*(?:([KMGTP]?)(I?)B)?\\s*",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Parses a data size such as "500", "2KB" or "1 MiB" into a number of bytes. Units with "i" are powers of 1024,
	 * the others powers of 1000; a size without unit is in bytes.
	 *
	 * @throws NumberFormatException
	 *             if the text is not a valid data size.
	 */
	public static long parseDataSize(String dataSize) throws NumberFormatException {
		Matcher matcher = DATA_SIZE_PATTERN.matcher(dataSize);
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a valid data size: " + dataSize);
		}
		double amount = Double.parseDouble(matcher.group(1));
		String prefix = matcher.group(2) == null ? "" : matcher.group(2).toUpperCase();
		int base = StringUtils.isEmpty(matcher.group(3)) ? 1000 : 1024;
		int exponent = "KMGTP".indexOf(prefix) + 1;
		if (prefix.isEmpty()) {
			exponent = 0;
		}
		return (long) (amount * Math.pow(base, exponent));
	}

	/** Reads the content of the given file as bytes. */
	public static byte[] readFileBinary(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** Returns the time of the last modification of the file in milliseconds since the epoch. */
	public static long getLastModifiedTimestamp(File file) throws IOException {
		return Files.getLastModifiedTime(file.toPath()).toMillis();
	}

	/**
	 * Returns all files and directories below the given directory (not the directory itself) that are accepted by the
	 * filter, in depth-first order. Directories are descended into whether they are accepted or not.
	 */
	public static List<File> listFilesRecursively(File directory, FileFilter filter) {
		List<File> result = new ArrayList<>();
		File[] children = directory.listFiles();
		if (children == null) {
			return result;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (filter.accept(child)) {
				result.add(child);
			}
			if (child.isDirectory()) {
				result.addAll(listFilesRecursively(child, filter));
			}
		}
		return result;
	}

	/** Returns all files (not directories) below the directory, in depth-first order. */
	public static List<File> listFilesRecursively(File directory) {
		return listFilesRecursively(directory, File::isFile);
	}

	/** Writes the text to the file in UTF-8, replacing its content. */
	public static void writeFileUTF8(File file, String content) throws IOException {
		Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
	}

	/** Writes the bytes to the file, creating missing parent directories and replacing an existing file. */
	public static void writeFileBinary(File file, byte[] content) throws IOException {
		ensureParentDirectoryExists(file);
		Files.write(file.toPath(), content);
	}

	/** Deletes the file; a file that does not exist is ignored. Fails if the file cannot be deleted. */
	public static void deleteFile(File file) throws IOException {
		Files.deleteIfExists(file.toPath());
	}

	/** Renames (moves) the file to the given target, replacing an existing target file. */
	public static void renameFileTo(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Writes the lines to the file in UTF-8, each followed by a line separator. */
	public static void writeLines(File file, List<String> lines) throws IOException {
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}

	/** Creates the directory and all missing parent directories. */
	public static void mkdirs(File directory) throws IOException {
		Files.createDirectories(directory.toPath());
	}

	/** Creates the directory; its parent must exist. An existing directory is left as is. */
	public static void mkdir(File directory) throws IOException {
		if (!directory.isDirectory()) {
			Files.createDirectory(directory.toPath());
		}
	}

	/** Creates the parent directories of the file if they do not exist. */
	public static void ensureParentDirectoryExists(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null) {
			Files.createDirectories(parent.toPath());
		}
	}

	/** Copies the source file to the target file, replacing it and creating its parent directories. */
	public static void copyFile(File source, File target) throws IOException {
		ensureParentDirectoryExists(target);
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies all remaining bytes of the input to the output. Neither stream is closed (so this
	 * also copies the current entry of a zip input stream).
	 */
	public static void copy(InputStream input, OutputStream output) throws IOException {
		input.transferTo(output);
	}

	/** Returns the workspace (working) directory of the process. */
	public static File getWorkspaceDir() {
		return new File(System.getProperty("user.dir"));
	}

	/** Returns the file's name without its last extension (e.g. "Foo.Core" for "Foo.Core.pdb"). */
	public static String getFilenameWithoutExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0) {
			return name;
		}
		return name.substring(0, dot);
	}

	/**
	 * Returns the segments of the path, i.e. the parts between the separators (slashes or backslashes); empty parts
	 * are left out. For example, "/tmp/backups\\b.zip" gives ["tmp", "backups", "b.zip"].
	 */
	public static String[] getPathSegments(String path) {
		return Arrays.stream(normalizeSeparators(path).split("/")).filter(segment -> !segment.isEmpty())
				.toArray(String[]::new);
	}

	/** Reads the stream into a string using the platform's default charset. */
	public static String readStream(InputStream stream) throws IOException {
		return readStream(stream, Charset.defaultCharset());
	}

	/**
	 * Reads the lines of the UTF-8 file (line breaks \n, \r\n or \r); a line break at the end of
	 * the file does not start another line.
	 */
	public static List<String> readLinesUTF8(File file) throws IOException {
		List<String> lines = StringUtils.splitLinesAsList(readFileUTF8(file));
		if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
			lines.remove(lines.size() - 1);
		}
		return lines;
	}
}
