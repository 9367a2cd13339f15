// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.editor;

/** What an editor is used for. */
public enum EditorKind {
	/** An editor without kind. */
	UNTYPED,
	/** A file's main editor. */
	MAIN_EDITOR
}
