/*
 * Checked exception for failed pre-commit collection steps, carrying a message and optionally an
 * underlying cause.
 */
package com.melnevo.ide.commons.precommit.tasks;

class FaultyValuesException extends Exception {

	private static final long serialVersionUID = 1L;

	FaultyValuesException(String message) {
		super(message);
	}

	FaultyValuesException(String message, Throwable cause) {
		super(message, cause);
	}
}
