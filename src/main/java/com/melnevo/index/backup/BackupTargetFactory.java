/*
 * Chooses a backup target for a location string by its URI scheme: file URIs become local file
 * targets holding only the URI path, s3+http and s3+https URIs become S3 targets, index URIs
 * become targets in the temporary file index, and strings that fail to parse or have any other
 * scheme become local file targets for the unchanged string.
 */
package com.melnevo.index.backup;

import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.net.URI;

import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

public class BackupTargetFactory {

	/** Constructs the target. */
	public static IBackupTarget getTargetForUri(String uri,
			ExternalCredentialsIndex externalCredentialsIndex,
			TemporaryFileIndex fileIndex) throws StorageException {
		URI parsedUri;
		try {
			// Backslashes are turned into forward slashes first, so a Windows path like
			// C:\backups\x.zip parses as scheme C instead of failing; that scheme matches no
			// branch and ends in the last one.
			parsedUri = URI.create(normalizeSeparators(uri));
		} catch (IllegalArgumentException e) {
			// Strings that are not valid uris are treated as local paths.
			return new LocalFileBackupTarget(uri);
		}
		String scheme = parsedUri.getScheme();
		if ("file".equalsIgnoreCase(scheme)) {
			return new LocalFileBackupTarget(parsedUri.getPath());
		} else if ("s3+http".equalsIgnoreCase(scheme) || "s3+https".equalsIgnoreCase(scheme)) {
			return new S3BackupTarget(parsedUri, externalCredentialsIndex);
		} else if ("index".equalsIgnoreCase(scheme)) {
			return new TemporaryFileIndexBackupTarget(parsedUri, fileIndex);
		} else {
			// The original string, not the normalized one, is handed to the local target here.
			return new LocalFileBackupTarget(uri);
		}
	}

	/** Converts windows file paths to use the forward slash instead for Windows compatibility. */
	public static String normalizeSeparators(String uri) {
		return uri.replace('\\', '/');
	}

}
