// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ui.content;

import javax.swing.JComponent;

/** Makes tool window contents. */
public class ContentFactory {

	private static final ContentFactory INSTANCE = new ContentFactory();

	/** Gives the factory. */
	public static final class SERVICE {

		private SERVICE() {
		}

		/** The factory. */
		public static ContentFactory getInstance() {
			return INSTANCE;
		}
	}

	/** Makes a content; the stand-in has no tab locking, so isLockable is not kept. */
	public Content createContent(JComponent component, String displayName, boolean isLockable) {
		return new Content(component, displayName);
	}
}
