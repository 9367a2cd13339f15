/*
 * Implements every ISVNEditor callback as an empty body, so a subclass overrides only the editor
 * events it cares about and the rest are ignored. The two methods with return values hand back
 * null.
 */
package org.solmerio.engine.index.repository.filesystem.svn;

import java.io.OutputStream;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

/** Base class for SVN editors that ignores all editor events. */
public class EmptySVNEditorBase implements ISVNEditor {

	@Override
	public void abortEdit() {
	}

	@Override
	public void absentDir(String path) {
	}

	@Override
	public void absentFile(String path) {
	}

	@Override
	public void addFile(String path, String copyFromPath, long copyFromRevision) {
	}

	@Override
	public SVNCommitInfo closeEdit() {
		// Returns no commit information; callers of closeEdit on this base get null.
		return null;
	}

	@Override
	public void closeFile(String path, String textChecksum) {
	}

	@Override
	public void deleteEntry(String path, long revision) {
	}

	@Override
	public void openFile(String path, long revision) {
	}

	@Override
	public void targetRevision(long revision) {
	}

	@Override
	public void applyTextDelta(String path, String baseChecksum) {
	}

	@Override
	public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) {
		// No stream is supplied for diff windows, so file content is not collected here; a
		// subclass that needs it must override this method.
		return null;
	}

	@Override
	public void textDeltaEnd(String path) {
	}

	@Override
	public void addDir(String path, String copyFromPath, long copyFromRevision) {
	}

	@Override
	public void changeDirProperty(String name, SVNPropertyValue value) {
	}

	@Override
	public void closeDir() {
	}

	@Override
	public void openDir(String path, long revision) {
	}

	@Override
	public void openRoot(long revision) {
	}

	@Override
	public void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) {
	}

}
