package com.melnevo.ide.commons.plugin.services;

/**
 * How visible the execution of a {@link TaskBase} is to the user.
 */
public enum ETaskVisibility {

	/** The task runs without any progress shown to the user. */
	INVISIBLE,

	/** The task runs in the background with its progress shown (the default). */
	BACKGROUND,

	/** The task runs in the foreground, its progress is shown prominently. */
	OBVIOUS
}
