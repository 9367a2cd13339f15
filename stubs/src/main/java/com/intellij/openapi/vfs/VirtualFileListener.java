// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.openapi.vfs;

/** Listens to changes of virtual files. */
public interface VirtualFileListener {

	/** A property changed. */
	void propertyChanged(VirtualFilePropertyEvent event);

	/** The content changed. */
	void contentsChanged(VirtualFileEvent event);

	/** A file was created. */
	void fileCreated(VirtualFileEvent event);

	/** A file was deleted. */
	void fileDeleted(VirtualFileEvent event);

	/** A file was moved. */
	void fileMoved(VirtualFileMoveEvent event);

	/** A file was copied. */
	void fileCopied(VirtualFileCopyEvent event);

	/** A property is about to change. */
	void beforePropertyChange(VirtualFilePropertyEvent event);

	/** The content is about to change. */
	void beforeContentsChange(VirtualFileEvent event);

	/** A file is about to be deleted. */
	void beforeFileDeletion(VirtualFileEvent event);

	/** A file is about to be moved. */
	void beforeFileMovement(VirtualFileMoveEvent event);
}
