package org.solmerio.engine.index.run;

import java.util.UUID;

import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Manages IDs that are unique for the entire process.
 */
public class ProcessIdManager {

	/** ID of the current process. */
	private static final String PROCESS_ID = SystemUtils.getHostName() + "-"
			+ UUID.randomUUID().toString();

	/** Returns an ID that is the same over the runtime of this process. */
	public static synchronized String getProcessId() {
		// Host name plus a random UUID, fixed once at class load, so the value stays the same for
		// this process and differs between processes.
		return PROCESS_ID;
	}

}
