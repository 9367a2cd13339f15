/*
 * Accepts a backup for import, either as a server path or URI or as uploaded multipart parts, and
 * hands the work to a background job. The request needs the global backup permission. It builds
 * import options from checkboxes, adds the import URIs, stores a BackupImportStatus under a random
 * UUID and schedules a BackupImportTrigger job with that id before redirecting to the admin backup
 * page. The status is kept in a field between its creation in process and its storage in
 * writeBackupSummary, so those two steps must run in that order.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.TemporaryFileIndex;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupImportStatusIndex;
import com.melnevo.index.backup.read.BackupImportTrigger;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.UUID;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.SchedulerCommunicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to import backups. */
@ASolmeRioService(id = "import-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows to import a backup.")
@ASolmeRioServiceMethodDoc(returnValue = "Redirects to backup page", method = EHttpMethod.POST, description = "Imports the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "backup", description = "The backup data"),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path"),
		@ASolmeRioServiceParameterDoc(name = "shadow-mode",
				description = "Whether to enable shadow mode right after import. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = "skip-project-creation",
				description = "Whether to skip the project creation and only import backup data into existing " +
						"projects. Set to 'on' to enable."),
		@ASolmeRioServiceParameterDoc(name = "skip-project-validation",
				description = "Whether to skip the project validation on import. Set to 'on' to enable.")
})
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Backup import event")
public class BackupImportService extends SolmeRioServiceBase {

	/** The name of the parameter that holds the user-uploaded backup. */
	public static final String BACKUP_PARAMETER = "backup";

	/** The name of the parameter that holds the backup path. */
	public static final String BACKUP_PATH_PARAMETER = "backup-path";

	/** The name of the parameter that enables shadow mode right after import. */
	public static final String ENABLE_SHADOW_MODE = "shadow-mode";

	/** The name of the parameter that skips the project creation and only imports into existing projects. */
	public static final String SKIP_PROJECT_CREATION = "skip-project-creation";

	/** The name of the parameter that skips the project validation on import. */
	public static final String SKIP_PROJECT_VALIDATION = "skip-project-validation";

	/** The summary of this import. */
	private BackupImportStatus backupSummary;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);

		// Checked before any upload is copied, so a refused caller writes no temporary files.
		getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);

		BackupImportOptions backupImportOptions = createBackupImportOptions(query);

		// URIs are added before the status is created, so the status is built from options that
		// already list every import source.
		appendImportUrls(query, backupImportOptions);

		// A random UUID keys both the status and the job, so concurrent imports get separate
		// entries.
		String id = UUID.randomUUID().toString();
		backupSummary = new BackupImportStatus(backupImportOptions);
		writeBackupSummary(id);

		// Scheduled only after the status is written, so the entry exists in the index when the
		// job is queued.
		scheduleBackupImportTrigger(id);

		return HttpResult.createRedirect("admin.html#backup?import-id=" + id, getServiceInfo());
	}

	/** Schedules tasks to actually execute the backup import tasks. */
	private void scheduleBackupImportTrigger(String id) {
		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(),
				new JobDescriptor("##maintenance##",
						BackupImportTrigger.class, null, id,
						"Scheduled due to backup import '" + id + "'."));
	}

	/**
	 * Appends tasks to import data of the backup part URIs given by the user.
	 */
	private void appendImportUrls(HttpQuery query,
								  BackupImportOptions backupImportOptions) throws InternalServiceException, StorageException {
		// A given backup-path takes precedence: uploads in the same request are then not read at
		// all.
		String backupPath = query.getStringParameter(BACKUP_PATH_PARAMETER);
		if (!StringUtils.isEmpty(backupPath)) {
			// Example: a path naming an existing local file becomes its file: URI; any other
			// string is parsed as a URI as it stands, and URI.create throws
			// IllegalArgumentException if it is malformed.
			if (new File(backupPath).exists()) {
				backupImportOptions.addImportUri(new File(backupPath).toURI());
			} else {
				backupImportOptions.addImportUri(URI.create(backupPath));
			}
			return;
		}
		TemporaryFileIndex fileIndex = openGlobalIndex(TemporaryFileIndex.class, null);
		try {
			// Set only in the upload case, and even when no parts are uploaded; a user-supplied
			// path is never marked for deletion.
			backupImportOptions.setDeleteAfterImport(true);
			for (LazyMultiPartContent backup : HttpRequestUtils
					.getMultipartDataForParameterName(BACKUP_PARAMETER, query)) {
				// Each uploaded part gets its own temporary file name, so several parts become
				// several import URIs.
				String outputFilename = fileIndex.getTemporaryFileName();
				try (InputStream inputStream = backup.asStream();
					 OutputStream outputStream = fileIndex
							 .writeFile(outputFilename)) {
					// The URI is added only after the copy finishes without error;
					// try-with-resources closes both streams.
					FileSystemUtils.copy(inputStream, outputStream);
					backupImportOptions.addImportUri(
							TemporaryFileIndexBackupTarget.buildURI(outputFilename));
				}
			}
		} catch (IOException e) {
			// An IOException while reading a part or writing its copy aborts the request with an
			// internal service error.
			throw new InternalServiceException("Fatal error during backup import: " + e.getMessage(), e);
		}
	}

	/** Writes the backup summary to the index. */
	private void writeBackupSummary(String id) throws StorageException {
		BackupImportStatusIndex index = openGlobalIndex(BackupImportStatusIndex.class, null);
		index.setValue(id, backupSummary);
	}

	/** Creates a {@link BackupImportOptions} based on the given query. */
	private static BackupImportOptions createBackupImportOptions(HttpQuery query) {
		// Checkbox flags: global data is always imported, projects are created unless
		// skip-project-creation is set, and validation and shadow mode follow their own boxes.
		boolean enableShadowMode = isCheckboxParameterSet(query, ENABLE_SHADOW_MODE);
		boolean skipProjectCreation = isCheckboxParameterSet(query, SKIP_PROJECT_CREATION);
		boolean skipProjectValidation = isCheckboxParameterSet(query, SKIP_PROJECT_VALIDATION);

		return new BackupImportOptions().setImportGlobalData(true)
				.setCreateProjects(!skipProjectCreation)
				.setSkipValidation(skipProjectValidation)
				.setEnableShadowMode(enableShadowMode);
	}
}
