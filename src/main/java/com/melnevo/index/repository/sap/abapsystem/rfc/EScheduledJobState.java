package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoFunctionUnitState;

/**
 * Job states as seen by the trigger; only PENDING and ABORTED stop the result fetch.
 */
public enum EScheduledJobState {

	/** The job has been scheduled or is currently running in the SAP system */
	PENDING,

	/** The job can not be found in the SAP system */
	NOT_FOUND,

	/** The job has been aborted unexpectedly, for example, due to a roll back. */
	ABORTED;

	/** Converts a {@link JCoFunctionUnitState} to an {@link EScheduledJobState}. Returns null for states without a mapping. */
	public static EScheduledJobState convertJcoState(JCoFunctionUnitState jcoState) {
		// CONFIRMED, IN_PROCESS and COMMITTED all mean the unit still exists and has not finished.
		switch (jcoState) {
		case CONFIRMED:
		case IN_PROCESS:
		case COMMITTED:
			return PENDING;
		case NOT_FOUND:
			return NOT_FOUND;
		case ROLLED_BACK:
			return ABORTED;
		// Other states yield null, which the caller turns into an exception.
		default:
			return null;
		}
	}
}
