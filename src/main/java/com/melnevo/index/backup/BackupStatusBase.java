package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportToJavaScript;

/**
 * Base class for backup status descriptions; subclasses must keep a default constructor for
 * serialization.
 */
@ExportToJavaScript
public abstract class BackupStatusBase implements Serializable {

	/**
	 * Changing the serialized fields affects status values that were stored with this version
	 * identifier.
	 */
	private static final long serialVersionUID = 1L;

	/** The status progress. */
	@JsonProperty("status")
	private EBackupStatus status = EBackupStatus.IN_PROGRESS;

	/** The status message. */
	@JsonProperty("statusMessage")
	private String statusMessage = "Waiting to be scheduled";

	/**
	 * A list of all log entries
	 */
	@JsonProperty("logs")
	private final List<LoggingEventTransport> logs = new ArrayList<>();

	/**
	 * The date when the backup process started
	 */
	@JsonProperty("startDate")
	private final Date startDate = DateUtils.getNow();

	/**
	 * Status starts as IN_PROGRESS with a waiting message and the start date of construction.
	 */
	protected BackupStatusBase() {
		// Default constructor because each base-class for the created status descriptions must
		// have a default constructor for serialization.
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	/** Updates both the status and the message. */
	public void setStatusAndMessage(EBackupStatus status, String statusMessage) {
		this.status = status;
		this.statusMessage = statusMessage;
	}

	public EBackupStatus getStatus() {
		return status;
	}

	public void setStatus(EBackupStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns the live list; callers that add to it change the stored status.
	 */
	public List<LoggingEventTransport> getLogs() {
		return logs;
	}

	/** Adds an info message to the {@link BackupStatusBase#logs}. */
	public void info(String message) {
		addLoggingEvent(message, ELogLevel.INFO);
	}

	/** Adds an error message to the {@link BackupStatusBase#logs}. */
	public void error(String message) {
		addLoggingEvent(message, ELogLevel.ERROR);
	}

	private void addLoggingEvent(String message, ELogLevel logLevel) {
		// Each entry carries the current time in milliseconds, so log entries stay in the order
		// they were added.
		logs.add(new LoggingEventTransport("Backup import", message, logLevel, DateUtils.getNow().getTime()));
	}

	/** Returns the single project ID, if any */
	public abstract Optional<String> getSingleProjectId();
}
