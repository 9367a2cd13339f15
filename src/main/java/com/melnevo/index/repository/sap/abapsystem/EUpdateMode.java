package com.melnevo.index.repository.sap.abapsystem;

/**
 * The modes in which the ABAP sources of an SAP system are exported and imported. A full export transfers all
 * sources, an incremental export only the changes since the last export; full updates also transfer the Code
 * Inspector results.
 */
public enum EUpdateMode {

	/** The first export of a system (no repository exists yet): all sources and Code Inspector results. */
	INITIAL(true, false, true),

	/** A scheduled full update: all sources and Code Inspector results. */
	FULL(true, false, true),

	/** A scheduled incremental update: the changed sources only. */
	INCREMENT(false, true, false),

	/**
	 * The fallback after a failed incremental update: all sources are exported again (without Code Inspector
	 * results); it replaces an incremental update and counts as both.
	 */
	RECOVERY(true, true, false);

	/** Whether the Code Inspector results are exported. */
	public final boolean enableCodeInspector;

	/**
	 * Whether an export is archived even if it changed nothing (exports of all sources are kept as snapshots;
	 * incremental exports without changes are deleted).
	 */
	public final boolean archiveUnmodifiedExports;

	/** Whether all sources are exported. */
	private final boolean fullExport;

	/** Whether the export stands for an incremental update. */
	private final boolean incrementalExport;

	/** Constructor. */
	EUpdateMode(boolean fullExport, boolean incrementalExport, boolean enableCodeInspector) {
		this.fullExport = fullExport;
		this.incrementalExport = incrementalExport;
		this.enableCodeInspector = enableCodeInspector;
		archiveUnmodifiedExports = fullExport;
	}

	/** Returns whether all sources are exported. */
	public boolean isFullExport() {
		return fullExport;
	}

	/** Returns whether the export stands for an incremental update. */
	public boolean isIncrementalExport() {
		return incrementalExport;
	}
}
