package org.solmerio.engine.index.core.trigger;

/** Type of trigger. */
public enum ETriggerType {
	/** Trigger is a regular block trigger. */
	BLOCK,
	/** Trigger is a privileged trigger. */
	PRIVILEGED
}
