package com.melnevo.ide.intellij.plugin.services;

import com.intellij.openapi.project.Project;
import com.melnevo.ide.commons.mappings.IDEProjectSettings;
import com.melnevo.ide.commons.model.IIDEProject;
import com.melnevo.ide.commons.model.PrefixMapping;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.plugin.services.IPersistenceService;
import com.melnevo.ide.commons.plugin.services.MelnevoPersistenceException;
import com.melnevo.ide.intellij.util.ui.MessageBundles;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Saves and loads the project settings from the file-system (in a properties file).
 * The file resides in the root directory of the project. When loading or saving fails, the user is notified.
 */
public class IntellijPersistenceService implements IPersistenceService {

	/**
	 * The file in which the project settings are stored.
	 */
	private static final String PROJECT_MAPPING_SETTINGS_FILE = "melnevo_plugin_mappings.properties";

	/**
	 * Every load and save failure is reported through this service, not thrown to the caller.
	 */
	private final INotificationService notificationService;

	/**
	 * @see IPersistenceService
	 */
	public IntellijPersistenceService(INotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * Gets the absolute path of the mapping file for the given idProject.
	 */
	private static String getProjectMappingSettingsFilePath(IIDEProject idProject) {
		// One settings file per project, kept directly in the project root directory.
		return FileSystemUtils.concatenatePaths(idProject.getRootDirectory().getPath(), PROJECT_MAPPING_SETTINGS_FILE);
	}

	/**
	 * The prefix message and the project name are substituted into one bundle message, and the
	 * exception is passed along with it.
	 */
	private void reportLoadOrSaveError(String prefixErrorMessage, String projectName, Exception e) {
		notificationService.error(MessageBundles.getMessage(this.getClass(),
						"IntellijPersistenceService.notificationMessage.settingsLoadOrSaveError",
						prefixErrorMessage,
						projectName),
				e);
	}

	/**
	 * @see IIDEProject
	 * @see com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService
	 */
	@Override
	public IDEProjectSettings loadSettings(IIDEProject ideProject) {
		// Null here covers both a missing file and a read or parse failure; the user has already
		// been notified in either case.
		IDEProjectSettings loadedSettings = loadSettingsFromPropertiesFile(ideProject);

		if (loadedSettings == null) {
			// if we cannot load anything (no file, file is invalid, etc.) we create a new empty set of settings
			loadedSettings = new IDEProjectSettings();
		}

		return loadedSettings;
	}

	/**
	 * @see com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService
	 */
	private IDEProjectSettings loadSettingsFromPropertiesFile(IIDEProject idProject) {
		Properties properties = new Properties();
		String propertiesFilePath = getProjectMappingSettingsFilePath(idProject);
		File propertiesFile = new File(propertiesFilePath);

		if (!propertiesFile.exists()) {
			// A missing file is reported as an error on every load, including for projects that
			// were never configured.
			notificationService.error(MessageBundles.getMessage(this.getClass(),
					"IntellijPersistenceService.notificationMessage.mappingsFileNotFoundError"));
			return null;
		}

		try (InputStream inputStream = new FileInputStream(propertiesFile)) {
			properties.load(inputStream);
			IDEProjectSettings loadedSettings = new IDEProjectSettings();

			// Keys absent from the file give null values; Boolean.valueOf(null) is false, so a
			// missing melnevoEnabled disables the plugin.
			loadedSettings.setMelnevoServer(properties.getProperty("melnevoServer"));
			loadedSettings.setMelnevoProject(properties.getProperty("melnevoProject"));
			loadedSettings.setMelnevoEnabled(Boolean.valueOf(properties.getProperty("melnevoEnabled")));
			// Parse failures of the mappings surface as MelnevoPersistenceException and are
			// reported like I/O errors.
			loadedSettings.setMappings(IDEProjectSettings.loadMappingsFromXml(properties.getProperty("prefixMappings")));

			return loadedSettings;
		} catch (IOException | MelnevoPersistenceException e) {
			reportLoadOrSaveError(MessageBundles.getMessage(this.getClass(),
							"IntellijPersistenceService.notificationMessage.settingsLoadError", e.getMessage()),
					((Project) idProject.getProject()).getName(),
					e);
		}

		return null;
	}

	/**
	 * @see com.melnevo.ide.commons.mappings.services.impl.IDEProjectSettingsService
	 */
	@Override
	public void persistSettings(IIDEProject ideProject, IDEProjectSettings settings) {
		// A failed save has already produced a detailed notification; this adds one user-facing
		// error on top.
		if (!doPersistSettings(ideProject, settings)) {
			notificationService.reportUserFriendlyError(MessageBundles.getMessage(this.getClass(),
					"IntellijPersistenceService.notificationMessage.settingsSaveError"));
		}
	}

	private boolean doPersistSettings(IIDEProject ideProject, IDEProjectSettings settings) {

		// Unconfigured settings are never written, so an existing file keeps its previous content.
		if (!IDEProjectSettings.isConfigured(settings)) {
			notificationService.warn(MessageBundles.getMessage(this.getClass(),
					"IntellijPersistenceService.notificationMessage.settingsSaveWarning"));
			return false;
		}

		Properties properties = new Properties();
		String propertiesFilePath = getProjectMappingSettingsFilePath(ideProject);

		// Opening the stream truncates the file before any property is set, so a failure while
		// serialising leaves it empty or partly written.
		try (OutputStream outputStream = new FileOutputStream(new File(propertiesFilePath))) {
			// Properties.setProperty throws NullPointerException on a null value, so a null server
			// or project aborts the save with an exception that is not caught here.
			properties.setProperty("melnevoServer", settings.getMelnevoServer());
			properties.setProperty("melnevoProject", settings.getMelnevoProject());
			properties.setProperty("melnevoEnabled", String.valueOf(settings.isMelnevoEnabled()));
			properties.setProperty("prefixMappings", PrefixMapping.serialize(settings.getMappings()));
			properties.store(outputStream, null);

			notificationService.info(MessageBundles.getMessage(this.getClass(),
					"IntellijPersistenceService.notificationMessage.settingsSavedInfo"));

			return true;
		} catch (IOException e) {
			reportLoadOrSaveError(MessageBundles.getMessage(this.getClass(),
							"IntellijPersistenceService.notificationMessage.mappingsSaveError") + " ",
					((Project) ideProject.getProject()).getName(),
					e);
		}

		return false;
	}

}
