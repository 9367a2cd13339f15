package org.solmerio.engine.index.debug;

/**
 * Describes the various events that can trigger a
 * {@link DebugDumper#signalEvent(EDebugDumpEvent, String, org.solmerio.engine.persistence.store.IStorageSystemProvider, IDebugDumper...)}.
 */
public enum EDebugDumpEvent {
	
	/** Pre-rollback event. */
	PRE_ROLLBACK,
	
	/** Post-rollback event. */
	POST_ROLLBACK;
}
