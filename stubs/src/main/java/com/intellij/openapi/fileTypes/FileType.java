// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileTypes;

import javax.swing.Icon;

/** A file type with its icon. */
public class FileType {

	private final Icon icon;

	/* package */ FileType(Icon icon) {
		this.icon = icon;
	}

	/** The icon. */
	public Icon getIcon() {
		return icon;
	}
}
