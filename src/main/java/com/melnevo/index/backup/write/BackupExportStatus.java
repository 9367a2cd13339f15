/*
 * Records the state of a backup export together with the options it ran with. The options are
 * serialized under the JSON property "backupExportOptions", and the single-project question is
 * answered by them.
 */
package com.melnevo.index.backup.write;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;

import java.util.Optional;

import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/** {@link BackupStatusBase} for backup write. */
@ExportToJavaScript
public class BackupExportStatus extends BackupStatusBase {

	private static final long serialVersionUID = 1L;

	/** The used backup export options. */
	@JsonProperty("backupExportOptions")
	private final BackupExportOptions backupExportOptions;

	/** Constructor. */
	public BackupExportStatus(BackupExportOptions backupExportOptions) {
		this.backupExportOptions = backupExportOptions;
	}

	/** Returns the used backup export options */
	public BackupExportOptions getBackupExportOptions() {
		return backupExportOptions;
	}

	@Override
	public Optional<String> getSingleProjectId() {
		// This is empty unless the export covers exactly one named project and no global data.
		return backupExportOptions.getSingleProjectId();
	}

}
