/*
 * Returns a stored backup ZIP from the temporary file index as a download, with the file id taken
 * from the request target after the slash. The same id is first looked up in the export status
 * index to choose the permission check, then checked for existence, and only then is the file read
 * whole into the response.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;

import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Downloads a temporary backup.
 */
@ASolmeRioService(id = "backup-download", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows downloading a Melnevo backup from the temporary file store.")
@ASolmeRioServiceMethodDoc(returnValue = "The backup as ZIP file.", method = EHttpMethod.GET, description = "The id of the backup is provided after the slash.")
public class BackupDownloadService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);

		// As for reading its status, an exported backup of a single project needs the backup permission in that
		// project, any other backup the global backup permission.
		BackupExportStatus status = openGlobalIndex(BackupExportStatusIndex.class, null).getValue(query.getTarget());
		// Example: a status whose single project id is present checks only that project's backup
		// permission; a missing status, or one without a single project id, requires global backup
		// access.
		if (status != null && status.getSingleProjectId().isPresent()) {
			getPermissions().checkProjectPermission(status.getSingleProjectId().get(), EProjectPermission.BACKUP_DATA);
		} else {
			getPermissions().checkBackupAccess();
		}

		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);

		String id = query.getTarget();
		// Permissions are checked before existence, so a user without rights gets the permission
		// failure for known and unknown ids alike.
		if (!fileIndex.fileExists(id)) {
			throw new BadRequestException(
					"Unknown file id: " + id);
		}


		try {
			// The whole file is read into memory before the result is built, and
			// try-with-resources closes the stream on success and on error.
			try (InputStream in = fileIndex.readFile(id)) {
				return new HttpResult(EMimeType.ZIP, true, FileSystemUtils.readStreamBinary(in),
						HttpResult.getFileDownloadHeader(id, "zip"));
			}
		} catch (IOException e) {
			// Any IOException from opening, reading or closing the file becomes an internal
			// service error carrying its message.
			throw new InternalServiceException("Failed to prepare download: " + e.getMessage(), e);
		}
	}
}
