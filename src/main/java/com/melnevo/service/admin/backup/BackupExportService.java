/*
 * Starts a backup export without running it in the request. The choice of global data and projects
 * is read from checkbox parameters and an optional JSON body, each selected part is
 * permission-checked, and a time-stamped id is derived. The options are stored as a
 * BackupExportStatus under that id, a BackupExportTrigger job is scheduled with the same id, and
 * the browser is redirected to the admin backup page. The id also keys the status that
 * BackupExportStatusService and BackupDownloadService look up.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;
import com.melnevo.index.backup.write.BackupExportOptions;
import com.melnevo.index.backup.write.BackupExportStatus;
import com.melnevo.index.backup.write.BackupExportStatusIndex;
import com.melnevo.index.backup.write.BackupExportTrigger;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Service to create and export backups. */
@ASolmeRioService(id = "export-backup", scopes = ESolmeRioServiceScope.GLOBAL)
@ASolmeRioServiceDoc(description = "Allows exporting a Melnevo backup.")
@ASolmeRioServiceMethodDoc(returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", method = EHttpMethod.POST, description = "Initiates the backup. Project names may also be added as JSON string list in the body.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = BackupExportService.INCLUDE_GLOBAL_PARAMETER, description = "Selects whether to include global data in the project.", methods = EHttpMethod.POST),
		@ASolmeRioServiceParameterDoc(name = BackupExportService.INCLUDE_PROJECT_PARAMETER_PREFIX, description = "Selects whether to include the project. The parameter must be extended by the project name.", methods = EHttpMethod.POST),
		@ASolmeRioServiceParameterDoc(name = BackupExportService.USE_LOCAL_CRYPTO_KEY_PARAMETER, description = "Selects whether to use the local key "
				+ "(if configured) instead of Melnevo's default key for encryption.", methods = EHttpMethod.POST),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path. If this is not set, a new internal path will be generated.")})
public class BackupExportService extends SolmeRioServiceBase {

	/**
	 * Name of the parameter that selects whether to include global data in the
	 * backup.
	 */
	public static final String INCLUDE_GLOBAL_PARAMETER = "backup-global";

	/**
	 * Prefix for parameters which select projects to include. The parameter
	 * must be extended by the project name.
	 */
	public static final String INCLUDE_PROJECT_PARAMETER_PREFIX = "include-project-";
	// Name of the checkbox parameter that makes the export use the local crypto key instead of the
	// default one.
	public static final String USE_LOCAL_CRYPTO_KEY_PARAMETER = "use-local-crypto-key";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// Only POST is accepted, as the call stores state and schedules a job.
		query.checkMethod(EHttpMethod.POST);

		boolean includeGlobalData = isCheckboxParameterSet(query, INCLUDE_GLOBAL_PARAMETER);
		Set<String> includedProjects = getIncludedProjects(query);

		boolean useLocalCryptoKey = isCheckboxParameterSet(query, USE_LOCAL_CRYPTO_KEY_PARAMETER);

		// Checked before anything is stored or scheduled, so a refused request leaves no status
		// entry and no job.
		checkPermissions(includeGlobalData, includedProjects);

		String id = determineId(includeGlobalData, includedProjects);
		String backupPath = query.getStringParameter("backup-path", "");
		// Without a backup-path, the target is a temporary-file URI built from the export id.
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = TemporaryFileIndexBackupTarget.buildURI(id).toString();
		}

		BackupExportOptions exportOptions = new BackupExportOptions().setExportGlobalData(includeGlobalData)
				.setBackupTarget(backupPath);
		// Every collected project name is added to the options, whether it came from a parameter
		// or from the body.
		includedProjects.forEach(exportOptions::addIncludedProject);

		exportOptions.setUseLocalCryptoKey(useLocalCryptoKey);

		// The status is written before the job is scheduled, so it is already in the index under
		// this id when the job is queued.
		openGlobalIndex(BackupExportStatusIndex.class, null)
				.setValue(id, new BackupExportStatus(exportOptions));

		SchedulerCommunicator.scheduleExternalJob(getServiceInfo().getMessageBroker(), new JobDescriptor(
				"##maintenance##", BackupExportTrigger.class, null, id, "Scheduled due to backup export '" + id + "'."));

		// The redirect carries the export id to the admin page.
		return HttpResult.createRedirect("admin.html#backup?export-id=" + id, getServiceInfo());
	}

	/** Determine the id for current backup export run. */
	private static String determineId(boolean includeGlobalData, Set<String> includedProjects) {
		String date = LocalDateTime.now().format(BackupLocationInfo.BACKUP_DATE_TIME_FORMATTER);
		String prefix = "melnevo";
		// Example: projects {alpha} without global data give 'alpha-backup_' plus the formatted
		// time; any other selection, including none or several projects, uses the 'melnevo'
		// prefix.
		if (includedProjects.size() == 1 && !includeGlobalData) {
			prefix = CollectionUtils.getAny(includedProjects);
		}
		return prefix +
				"-backup_" + date;
	}

	/** Check that the user has the required permissions. */
	private void checkPermissions(boolean includeGlobalData, Set<String> includedProjects)
			throws UnauthorizedException, StorageException {
		// With nothing selected, neither check runs; each selected project needs its own backup
		// permission, and one failing check throws out of process.
		if (includeGlobalData) {
			getPermissions().checkGlobalPermission(EGlobalPermission.BACKUP);
		}

		for (String project : includedProjects) {
			getPermissions().checkProjectPermission(project, EProjectPermission.BACKUP_DATA);
		}
	}

	/** Get the names of the projects selected for backup, by parameters or as JSON string list in the body. */
	private static Set<String> getIncludedProjects(HttpQuery query) throws ServiceException {
		Set<String> includedProjects = new HashSet<>();
		// Example: parameter include-project-alpha set as a checkbox adds 'alpha'; a parameter
		// with the prefix that is not set as a checkbox is ignored.
		for (String parameter : query.getParameters().keySet()) {
			if (parameter.startsWith(INCLUDE_PROJECT_PARAMETER_PREFIX) && isCheckboxParameterSet(query, parameter)) {
				includedProjects.add(StringUtils.stripPrefix(parameter, INCLUDE_PROJECT_PARAMETER_PREFIX));
			}
		}
		// A JSON body such as ["beta"] adds project names too; the set merges both sources and
		// drops duplicates.
		if (query.getContentType() == EMimeType.JSON && !StringUtils.isEmpty(query.getContent())) {
			includedProjects.addAll(Arrays.asList(parseObjectFromHttp(query, String[].class)));
		}
		return includedProjects;
	}
}
