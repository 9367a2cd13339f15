package org.solmerio.lib.commons.filesystem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Utility methods for reading ZIP files. */
public final class ZipFileUtils {

	private ZipFileUtils() {
		// utility class
	}

	/**
	 * Reads the entries of the stream up to the first entry with the given name and returns its content as UTF-8
	 * string; returns <code>null</code> if the stream has no such entry. The stream is positioned after that entry
	 * (or at its end).
	 */
	public static String extractEntryAsString(ZipInputStream zipInputStream, String entryName) throws IOException {
		ZipEntry entry;
		while ((entry = zipInputStream.getNextEntry()) != null) {
			if (entry.getName().equals(entryName)) {
				return new String(zipInputStream.readAllBytes(), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/** Returns the content of the entry with the given name; fails if the ZIP file has no such entry. */
	public static byte[] readZipEntryContent(ZipFile zipFile, String entryName) throws IOException {
		ZipEntry entry = zipFile.getEntry(entryName);
		if (entry == null) {
			throw new IOException("No entry " + entryName + " in ZIP file " + zipFile.getName());
		}
		try (InputStream input = zipFile.getInputStream(entry)) {
			return input.readAllBytes();
		}
	}
}
