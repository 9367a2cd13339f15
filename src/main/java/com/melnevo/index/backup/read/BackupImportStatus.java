package com.melnevo.index.backup.read;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.backup.BackupStatusBase;
import com.melnevo.index.backup.EBackupStatus;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Status that is persisted in {@link BackupImportStatusIndex}.
 */
@ExportToJavaScript
public class BackupImportStatus extends BackupStatusBase {

    private static final long serialVersionUID = 1L;

    /** The progress per imported project. */
    @JsonProperty("projectProgress")
    private final List<ImportProgress> projectProgress = new ArrayList<>();

    /** The chosen options for this import. */
    @JsonProperty("backupImportOptions")
    private final BackupImportOptions backupImportOptions;

    /** The projects that were already imported. */
    @JsonProperty("importedProjects")
    private final Set<String> importedProjects = new HashSet<>();

    public BackupImportStatus(BackupImportOptions backupImportOptions) {
        this.backupImportOptions = backupImportOptions;
    }

    /**
     * The chosen options for this import.
     */
    public BackupImportOptions getBackupImportOptions() {
        return backupImportOptions;
    }

    /**
     * The progress per imported project.
     */
    public List<ImportProgress> getProjectProgress() {
        return projectProgress;
    }

    /**
     * Returns the status object for the project with the given ID. Creates a new one if it does not exist.
     */
    public ImportProgress getOrCreateProjectStatus(String projectId) {
        // A linear search by project ID; the list is expected to hold at most one entry per
        // project.
        return projectProgress.stream().filter(progress -> projectId.equals(progress.project)).findFirst()
                .orElseGet(() -> {
                    // A new entry starts IN_PROGRESS, so a later fatal error marks it FAILURE
                    // unless it was finished first.
                    ImportProgress progress = new ImportProgress(projectId);
                    projectProgress.add(progress);
                    return progress;
                });
    }

    /** Model of a single import's status. */
    public static class ImportProgress implements Serializable {

        private static final long serialVersionUID = 1L;

        /** Melnevo project ID. */
        @JsonProperty("project")
        private final String project;

        /** Status of this import. */
        @JsonProperty("status")
        private EBackupStatus status = EBackupStatus.IN_PROGRESS;

        /** User-visible status message. */
        @JsonProperty("statusMessage")
        private String statusMessage = "Importing...";

        /** Logs related to this import. */
        @JsonProperty("logs")
        private final List<LoggingEventTransport> logs = new ArrayList<>();

        /** Whether the introductory warning about unconfigured checks has already been logged. */
        @XStreamOmitField
        @JsonIgnore
        private boolean loggedUnconfiguredCheck = false;

        /**
         * The project is stored as given; getOrCreateProjectStatus compares it with equals on the
         * caller's non-null ID.
         */
        public ImportProgress(String project) {
            this.project = project;
        }

        /** Corresponding Melnevo project ID for this import */
        public String getProject() {
            return project;
        }

        /** Status of this import. */
        public EBackupStatus getStatus() {
            return status;
        }

        /** Sets the status for this import. */
        public void setStatus(EBackupStatus status) {
            this.status = status;
        }

        /** User-visible status message. */
        public String getStatusMessage() {
            return statusMessage;
        }

        /** Sets the user-visible status message. */
        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        /** Returns logs related to this import. */
        public List<LoggingEventTransport> getLogs() {
            return logs;
        }

        /**
         * Any logged error fails this project, whatever status it had before.
         */
        public void logError(String message) {
            status = EBackupStatus.FAILURE;
            statusMessage = "Import failed!";
            logs.add(new LoggingEventTransport("Backup import", message, ELogLevel.ERROR,
                    DateUtils.getNow().getTime()));
        }

        /**
         * Warnings only add a log entry and never change the status.
         */
        private void warn(String message) {
            logs.add(new LoggingEventTransport("Backup import", message, ELogLevel.WARN, DateUtils.getNow().getTime()));
        }

        /**
         * The introductory warning is written once per progress object, before the first check
         * entry. The flag is not persisted, so it resets after deserialization.
         */
        public void logUnconfiguredCheck(String analysisProfile, String checkReadableName) {
            if (!loggedUnconfiguredCheck) {
                loggedUnconfiguredCheck = true;
                warn("The backup contains analysis profiles that were last edited with an older version of Melnevo. "
                        + "There are new checks available in this version that could be enabled in the "
                        + "imported analysis profiles. Following is a list of new checks that could be enabled "
                        + "(via Projects -> Analysis Profiles).");
            }

            warn("New check available for analysis profile '" + analysisProfile + "': " + checkReadableName);
        }

    }

    /**
     * Unless the status is already {@link EBackupStatus#FAILURE}, derives the overall status from the project
     * statuses ({@link EBackupStatus#SUCCESS} if there are none) and marks the import as finished.
     */
    public void finish() {
        // A FAILURE set earlier, for example by a fatal error, is kept. Otherwise the greatest
        // status in enum order wins, so the overall result depends on how EBackupStatus orders its
        // constants.
        if (getStatus() != EBackupStatus.FAILURE) {
            // Use the greatest project status, or success if no project was imported
            setStatus(projectProgress.stream().map(ImportProgress::getStatus).max(Comparator.naturalOrder())
                    .orElse(EBackupStatus.SUCCESS));
        }
        // The message is set even when the import failed; the status field carries the outcome.
        setStatusMessage("Backup import finished");
    }

    /**
     * Tracks an imported project.
     */
    public void addImportedProject(String projectId) {
        importedProjects.add(projectId);
    }

    /**
     * The projects that were imported.
     */
    public Set<String> getImportedProjects() {
        // Callers get a read-only view; addImportedProject is the only way to change it.
        return CollectionUtils.asUnmodifiable(importedProjects);
    }

    @Override
    public Optional<String> getSingleProjectId() {
        // this status is about multiple projects
        return Optional.empty();
    }
}
