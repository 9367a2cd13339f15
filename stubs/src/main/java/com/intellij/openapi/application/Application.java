// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.application;

import javax.swing.SwingUtilities;

import com.intellij.openapi.components.ComponentManager;

/** The application: its components are registered by the host; runnables go to the Swing event thread. */
public class Application extends ComponentManager {

	/** Runs the runnable later on the event thread. */
	public void invokeLater(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}

	/** Runs the runnable later on the event thread; the stand-in treats every modality state alike. */
	public void invokeLater(Runnable runnable, ModalityState state) {
		SwingUtilities.invokeLater(runnable);
	}

	/** Runs a write action; the stand-in has no model lock, so it runs at once. */
	public void runWriteAction(Runnable action) {
		action.run();
	}

	/** The modality state of runnables given without one. */
	public ModalityState getDefaultModalityState() {
		return ModalityState.NON_MODAL;
	}
}
