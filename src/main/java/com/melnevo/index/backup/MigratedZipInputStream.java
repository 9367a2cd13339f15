/*
 * Renames zip entries while reading by passing each entry name through every EBackupZipFileVersion
 * in list order, each step getting the previous step's result.
 */
package com.melnevo.index.backup;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Wrapper around {@link ZipInputStream} that migrates the names of zip entries. */
public class MigratedZipInputStream extends ZipInputStream {

	private final List<EBackupZipFileVersion> backupFileVersions;

	public MigratedZipInputStream(InputStream inputStream, List<EBackupZipFileVersion> backupFileVersions) {
		super(inputStream);
		this.backupFileVersions = backupFileVersions;
	}

	@Override
	public ZipEntry getNextEntry() throws IOException {
		ZipEntry unmigratedEntry = super.getNextEntry();
		if (unmigratedEntry == null) {
			return null;
		}
		String unmigratedEntryName = unmigratedEntry.getName();
		String migratedEntryName = getMigratedPath(unmigratedEntryName);
		if (unmigratedEntryName.equals(migratedEntryName)) {
			return unmigratedEntry;
		}
		// A renamed entry is a new ZipEntry carrying only the new name and the compression method,
		// so size, time and other fields are lost; its data is still read from the underlying
		// stream.
		ZipEntry migratedEntry = new ZipEntry(migratedEntryName);
		migratedEntry.setMethod(unmigratedEntry.getMethod());
		return migratedEntry;
	}

	private String getMigratedPath(String unmigratedPath) {
		String migratedPath = unmigratedPath;
		for (EBackupZipFileVersion backupFileVersion : backupFileVersions) {
			migratedPath = backupFileVersion.migrate(migratedPath);
		}
		return migratedPath;
	}
}
