/*
 * Handles project import and export over HTTP. GET turns a stored project configuration into a
 * file download, and POST imports each uploaded file. The first bytes of each upload decide its
 * path: a zip header sends it to the backup reader, and anything else is parsed as versioned
 * configuration XML and passed to a project creator. After either kind of import, the current user
 * is made project admin of each created project. Backup failures become bad-request errors that
 * carry the collected log lines. Export needs view permission on the project, and import needs the
 * global create-projects permission.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.read.BackupImportOptions;
import com.melnevo.index.backup.read.BackupImportStatus;
import com.melnevo.index.backup.read.BackupReader;
import com.melnevo.index.backup.read.BackupReadingParameters;
import com.melnevo.index.configuration.service.EProjectConfigurationVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.MelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.LazyMultiPartContent;
import org.solmerio.engine.service.permissions.UnauthorizedException;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for importing/exporting project configurations.
 */
@ASolmeRioService(id = "project-configuration-export", scopes = {ESolmeRioServiceScope.GLOBAL}, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service for importing/exporting project configurations.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The project configuration as a download.", description = "Downloads the project configuration with the name given after the slash."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "Redirects to the projects page.", description = "Adds the uploaded project configuration or project from backup.") })
@MelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Project import event")
public class ProjectConfigurationImportExportService extends SolmeRioServiceBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// GET exports and POST imports; any other method is rejected with
		// MethodNotSupportedException.
		switch (query.getMethod()) {
		case GET:
			return exportProjectConfiguration(query);
		case POST:
			return importProjectConfiguration(query);
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Can both import project config/connector XML files and regular Backup files.
	 */
	public HttpResult importProjectConfiguration(HttpQuery query) throws StorageException, ServiceException {
		List<LazyMultiPartContent> allData = HttpRequestUtils.getMultipartDataForParameterName("projectConfiguration",
				query);
		// The permission is checked once for the whole request, before any uploaded part is
		// imported.
		getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		// Parts are processed in order, and an exception on one part ends the loop. Parts imported
		// before it stay imported, and later parts are never processed.
		for (LazyMultiPartContent content : allData) {
			try (InputStream stream = content.asStream()) {
				// The mark's read limit of 10 covers the 4 header bytes read next, so reset
				// rewinds the stream and the chosen importer sees the file from its first byte.
				stream.mark(10);
				byte[] header = new byte[4];
				FileSystemUtils.safeRead(stream, header);
				stream.reset();

				// Only a zip header routes to the backup path; every other upload is treated as
				// configuration XML and read fully into memory.
				if (ByteArrayUtils.startsWithZipMagicBytes(header)) {
					importFromBackupFile(stream);
				} else {
					importFromConfigXml(FileSystemUtils.readStreamBinary(stream));
				}
			} catch (IOException e) {
				// Read failures on a part become internal errors, which also stops processing of
				// any remaining parts.
				throw new InternalServiceException("Failed to process multipart data!", e);
			}
		}
		return redirectIfInteractive(query, "project.html#projects");
	}

	private void importFromBackupFile(InputStream inputStream) throws ServiceException {
		try {
			// The working directory comes from the root storage provider and is handed to the
			// backup reader with default import options.
			String workingDirectory = MelnevoWorkingDirectoryOption
					.getWorkingDirectory(getServiceInfo().getRootStorageSystemProvider());
			BackupReadingParameters parameters = new BackupReadingParameters(new BackupImportOptions(),
					getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getMessageBroker(),
					getServiceInfo().getSpecificationLoader(), workingDirectory, getLogger());
			// The returned status lists the imported projects, a progress entry per project and an
			// overall status with its own logs.
			BackupImportStatus backupResult = BackupReader.importBackupData(inputStream, parameters);
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			// Admin rights are granted for every imported project before failures are examined.
			// Projects that did import keep the grant even when the request then ends in a
			// bad-request error.
			for (String project : backupResult.getImportedProjects()) {
				ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(project);
				getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
			}
			handleImportFailure(backupResult);
		} catch (SolmeRioException e) {
			// Engine exceptions from reading or indexing become internal errors, whereas the
			// failures raised by handleImportFailure propagate as bad requests.
			throw new InternalServiceException(e);
		}
	}

	private static void handleImportFailure(BackupImportStatus status) throws BadRequestException {
		// The first failed project decides the error message. The overall status is only consulted
		// when no individual project failed.
		for (BackupImportStatus.ImportProgress progress : status.getProjectProgress()) {
			if (progress.getStatus() == EBackupStatus.FAILURE) {
				throw new BadRequestException(buildStatusMessage(
						"Project " + progress.getProject() + ": " + progress.getStatusMessage(), progress.getLogs()));
			}
		}

		if (status.getStatus() == EBackupStatus.FAILURE) {
			throw new BadRequestException(buildStatusMessage(status.getStatusMessage(), status.getLogs()));
		}
	}

	// Appends one line per log entry after the message. For example, "Project p: broken" with one
	// WARN entry "x" becomes "Project p: broken\nWARN: x".
	private static String buildStatusMessage(String message, List<LoggingEventTransport> logs) {
		StringBuilder messageBuilder = new StringBuilder(message);
		for (LoggingEventTransport log : logs) {
			messageBuilder.append("\n" + log.getLevel() + ": " + log.getMessage());
		}
		return messageBuilder.toString();
	}

	private void importFromConfigXml(byte[] data) throws ServiceException, StorageException {
		try {
			// The XML is read against the current configuration version; the label names the
			// content in any parse error.
			ProjectConfiguration projectConfiguration = MelnevoVersionContainer.fromXml(data,
					ProjectConfiguration.class, EProjectConfigurationVersion.CURRENT_VERSION, "project configuration");

			// The project is created on behalf of the current user, with project creation given as
			// the initialization reason.
			new ProjectCreator(getServiceInfo().getRootStorageSystemProvider(), getServiceInfo().getMessageBroker(),
					getServiceInfo().getSpecificationLoader(), Optional.of(getUser().getUsername()),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION)
					.createProject(projectConfiguration);
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			// The new project is looked up by the configuration's id without alias resolution, and
			// its creator is then made admin.
			ProjectInfo projectInfo = projectIndex.getProjectWithoutAliasResolution(projectConfiguration.getId());
			getPermissions().createPermissionModifier().makeCurrentUserProjectAdmin(projectInfo);
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			// Only trigger and configuration errors are wrapped here; storage exceptions propagate
			// unchanged.
			throw new InternalServiceException("Error creating project: " + e.getMessage(), e);
		}
	}

	/**
	 * Serializes a configuration and returns a download response
	 */
	public HttpResult exportProjectConfiguration(HttpQuery query) throws StorageException, UnauthorizedException {
		// For example, a target "alpha.tsproject" gives the project name "alpha".
		String projectName = StringUtils.stripSuffix(query.getTarget(), ".tsproject");
		getPermissions().checkProjectPermission(projectName, EProjectPermission.VIEW);

		// The configuration is read from the project's own storage system, opened by that name.
		ProjectConfiguration projectConfiguration = ProjectConfigurationUtils.getProjectConfiguration(getServiceInfo()
				.getRootStorageSystemProvider().openStorageSystem(projectName));
		// The result is serialized at the current version, with a download header naming the file
		// after the project with the tsproject extension.
		return MelnevoVersionContainer.toHttpResult(projectConfiguration,
				EProjectConfigurationVersion.CURRENT_VERSION,
				HttpResult.getFileDownloadHeader(projectName, "tsproject"));
	}

}
