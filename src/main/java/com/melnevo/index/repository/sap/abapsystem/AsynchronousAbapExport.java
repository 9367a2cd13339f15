package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

/**
 * Entity for scheduled asynchronous ABAP export.
 */
public class AsynchronousAbapExport implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/** Function unit ID */
	public String functionUnitId;

	/** Configuration ID */
	public String configurationId;

	/** Timestamp when asynchronous export job was created */
	public Instant scheduleTime;

	/** Constructor. */
	public AsynchronousAbapExport(String functionUnitId, String configurationId, Instant scheduleTime) {
		// The fields are public and mutable; changing configurationId or functionUnitId after
		// storing changes getKey() and no longer matches the stored key.
		this.functionUnitId = functionUnitId;
		this.configurationId = configurationId;
		this.scheduleTime = scheduleTime;
	}

	/** Constructor. Sets scheduleTime to now. */
	public AsynchronousAbapExport(String functionUnitId, String configurationId) {
		// The creation time is taken at construction, not when the entry is stored.
		this(functionUnitId, configurationId, Instant.now());
	}

	/** Returns key used to store this element in its index. */
	public String getKey() {
		// E.g. configuration "cfg" and unit "fu1" give "cfg:fu1". A ':' inside either ID could
		// make two different pairs share a key.
		return configurationId + ":" + functionUnitId;
	}
}
