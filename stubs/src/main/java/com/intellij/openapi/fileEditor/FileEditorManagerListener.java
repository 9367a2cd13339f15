// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.messages.Topic;

/** Listens to files opened and closed in editors. */
public interface FileEditorManagerListener {

	/** The topic, published on the project's message bus. */
	Topic<FileEditorManagerListener> FILE_EDITOR_MANAGER = Topic.create("file editor events",
			FileEditorManagerListener.class);

	/** A file was opened. */
	void fileOpened(FileEditorManager source, VirtualFile file);

	/** A file was closed. */
	void fileClosed(FileEditorManager source, VirtualFile file);

	/** The selected editor changed. */
	void selectionChanged(FileEditorManagerEvent event);
}
