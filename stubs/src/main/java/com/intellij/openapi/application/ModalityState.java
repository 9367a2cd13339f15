// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.application;

/** The modality in which a runnable may run; the stand-in runs everything on the event thread alike. */
public final class ModalityState {

	/** Runs regardless of modal dialogs. */
	public static final ModalityState ANY = new ModalityState();

	/** Runs when no modal dialog is shown. */
	public static final ModalityState NON_MODAL = new ModalityState();

	private ModalityState() {
	}

	/** The modality state that runs regardless of modal dialogs. */
	public static ModalityState any() {
		return ANY;
	}
}
