package com.melnevo.index.backup.read;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Settings for importing a backup. */
public class BackupImportOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /** List of URIs that are supported by BackupTargetFactory#getTargetForUri. */
    private final List<String> importUris = new ArrayList<>();

    /**
     * Defaults: global data is skipped, missing projects are created, validation runs, shadow mode
     * stays off, and input files are kept.
     */
    private boolean importGlobalData = false;

    private boolean createProjects = true;

    private boolean skipValidation = false;

    private boolean enableShadowMode = false;

    private boolean deleteAfterImport = false;

    public boolean isImportGlobalData() {
        return importGlobalData;
    }

    /**
     * Returns the URIs that are currently set for import. Never null. The URIs have to be supported by
     * BackupTargetFactory#getTargetForUri.
     */
    public List<String> getImportUris() {
        // This is the live list, not a copy, so callers' changes alter the options.
        return importUris;
    }

    /**
     * Adds the given URI for import.
     *
     * @see #getImportUris()
     */
    public BackupImportOptions addImportUri(URI importUri) {
        // Stored as a string so the options stay serializable; the caller resolves the string
        // again through BackupTargetFactory.
        importUris.add(importUri.toString());
        return this;
    }

    /**
     * Sets whether global data from the backups should be imported.
     */
    public BackupImportOptions setImportGlobalData(boolean importGlobalData) {
        this.importGlobalData = importGlobalData;
        return this;
    }

    /**
     * @see #setCreateProjects(boolean)
     */
    public boolean isCreateProjects() {
        return createProjects;
    }

    /**
     * When enabled (default), projects that do not exist in Melnevo will be created.
     */
    public BackupImportOptions setCreateProjects(boolean createProjects) {
        this.createProjects = createProjects;
        return this;
    }

    /**
     * Sets whether the validation of files from the backups should be skipped.
     *
     * @see #isSkipValidation()
     */
    public BackupImportOptions setSkipValidation(boolean skipValidation) {
        this.skipValidation = skipValidation;
        return this;
    }

    /**
     * Indicates if the validation of files from the backups should be skipped.
     */
    public boolean isSkipValidation() {
        return skipValidation;
    }

    /**
     * @see #setEnableShadowMode(boolean)
     */
    public boolean isEnableShadowMode() {
        return enableShadowMode;
    }

    /**
     * Sets whether shadow mode should be enabled for imported projects. By default, shadow mode is disabled.
     */
    public BackupImportOptions setEnableShadowMode(boolean shadowMode) {
        this.enableShadowMode = shadowMode;
        return this;
    }

    public boolean isDeleteAfterImport() {
        return deleteAfterImport;
    }

    /**
     * Checked in the trigger's finally block, so the deletion happens even after a failed import.
     */
    public BackupImportOptions setDeleteAfterImport(boolean deleteAfterImport) {
        this.deleteAfterImport = deleteAfterImport;
        return this;
    }
}
