package com.melnevo.index.backup.write;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * The options that are used to determine the contents of the created backup
 * zip file.
 */
public class BackupExportOptions implements Serializable {

	/**
	 * Instances are stored inside the serialized export status, so field changes affect stored
	 * data.
	 */
	private static final long serialVersionUID = 1L;

	/** Include global indices. */
	private boolean exportGlobalData = false;

	/** Export data for all existing projects. */
	private boolean includeAllProjects = false;

	/**
	 * The IDs of the projects to be exported. This is ignored when
	 * {@link #includeAllProjects} is <code>true</code>.
	 */
	private final Set<String> includedProjects = new HashSet<>();

	/** Whether the current local crypto key should be exported, too. */
	private boolean useLocalCryptoKey = false;

	/** If set the backup will be exported to this location. */
	private String backupTarget;

	/** Constructor. */
	public BackupExportOptions() {
	}

	/** Returns whether global indices are exported. */
	public boolean isExportGlobalData() {
		return exportGlobalData;
	}

	/** Returns whether the project with the given ID is exported. */
	public boolean isProjectIncluded(String uniqueProjectId) {
		// Including all projects overrides the explicit ID set, which is still kept.
		return includeAllProjects || includedProjects.contains(uniqueProjectId);
	}

	/** Returns whether the current local crypto key is exported. */
	public boolean isUseLocalCryptoKey() {
		return useLocalCryptoKey;
	}

	public String getBackupTarget() {
		return backupTarget;
	}

	public BackupExportOptions setExportGlobalData(boolean exportGlobalData) {
		this.exportGlobalData = exportGlobalData;
		return this;
	}

	public BackupExportOptions setIncludeAllProjects(boolean includeAllProjects) {
		this.includeAllProjects = includeAllProjects;
		return this;
	}

	public BackupExportOptions addIncludedProject(String uniqueProjectId) {
		includedProjects.add(uniqueProjectId);
		return this;
	}

	public BackupExportOptions setUseLocalCryptoKey(boolean useLocalCryptoKey) {
		this.useLocalCryptoKey = useLocalCryptoKey;
		return this;
	}

	public BackupExportOptions setBackupTarget(String backupTarget) {
		this.backupTarget = backupTarget;
		return this;
	}

	/**
	 * @return the unique project id of the project that is exported only, or
	 *         Optional.empty if not exactly 1 project is exported.
	 */
	public Optional<String> getSingleProjectId() {
		// Exactly one project and no global data; an export of all projects never counts, even
		// when only one project exists.
		if (!isExportGlobalData() && !includeAllProjects && includedProjects.size() == 1) {
			// The set holds one element here, so any element is that single project ID.
			return Optional.of(CollectionUtils.getAny(includedProjects));
		}
		return Optional.empty();
	}

}
