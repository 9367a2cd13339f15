package com.melnevo.index.repository.sap.abapsystem.rfc;

import com.sap.conn.jco.JCoFunctionUnitState;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Enum contains three possible states of background processing of the asynchronous ABAP export function.
 * Relation to {@link JCoFunctionUnitState}:
 * NOT_FOUND -> NOT_FOUND
 * PENDING -> COMMITTED, CONFIRMED, IN_PROCESS
 * ABORTED -> ROLLED_BACK
 */
public enum EScheduledJobState {
	PENDING, NOT_FOUND, ABORTED;

	/**
	 * Several JCo states are merged into PENDING, because the trigger only waits while in any of
	 * them.
	 */
	public static EScheduledJobState convertJcoState(JCoFunctionUnitState jcoState) {
		switch (jcoState) {
		case NOT_FOUND:
			return NOT_FOUND;
		case COMMITTED:
		case CONFIRMED:
		case IN_PROCESS:
			return PENDING;
		case ROLLED_BACK:
			return ABORTED;
		default:
			// Unknown states make the assertion fail; if it returns, null goes back and the
			// caller's switch on it throws a NullPointerException.
			CCSMAssert.fail("Unknown JcoFunctionUnitState: " + jcoState);
			return null;
		}
	}
}
