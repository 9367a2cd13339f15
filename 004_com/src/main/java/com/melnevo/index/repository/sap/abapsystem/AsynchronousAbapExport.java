package com.melnevo.index.repository.sap.abapsystem;

import java.io.Serializable;
import java.time.Instant;

/** Class represents one scheduled ABAP export */
public class AsynchronousAbapExport implements Serializable {

	private static final long serialVersionUID = 1L;
	/** ID of "background unit" for the asynchronous export in the managing SAP system */
	public String functionUnitId;
	/** ID of the SAP connection as in configured in ABAP global server options */
	public String configurationId;

	/** Timestamp when this scheduled export was added */
	public Instant scheduleTime;

	/**
	 * Stores the given time as is; the no-time constructor below uses the current instant, which
	 * the trigger compares against the configured maximum wait.
	 */
	public AsynchronousAbapExport(String functionUnitId, String configurationId, Instant scheduleTime) {
		this.functionUnitId = functionUnitId;
		this.configurationId = configurationId;
		this.scheduleTime = scheduleTime;
	}

	public AsynchronousAbapExport(String functionUnitId, String configurationId) {
		this(functionUnitId, configurationId, Instant.now());
	}

	/**
	 * Index key, e.g. configuration "sys1" and unit "ABC" give "sys1:ABC"; a colon inside either
	 * part could make two different pairs map to the same key.
	 */
	public String getKey() {
		return configurationId + ":" + functionUnitId;
	}

	@Override
	public String toString() {
		return "AsynchronousAbapExport{" + "functionUnitId='" + functionUnitId + '\'' + ", configurationId='"
				+ configurationId + '\'' + ", scheduleTime=" + scheduleTime + '}';
	}
}
