package com.melnevo.index.architecture.external;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Collapses the architecture changes of several uploads into one change per path, relative to the
 * state before the first upload. Changes must be reported in the order of the uploads; adds and edits
 * are relative to the state before their upload.
 * <ul>
 * <li>add, then edit: add with the last content</li>
 * <li>add, then delete: no change</li>
 * <li>edit, then edit: edit with the last content</li>
 * <li>edit, then delete: delete</li>
 * <li>delete, then add: edit with the new content</li>
 * </ul>
 */
public class ArchitectureChangeSquasher {

	/** The collapsed change of each path, in the order the paths were first reported. */
	private final Map<UniformPath, UniformPathChange> operationsByPath = new LinkedHashMap<>();

	/**
	 * Reports that an upload added (if <code>isEdit</code> is false) or changed the architecture at the
	 * given path to the given content.
	 */
	public void reportAddOrEdit(UniformPath uniformPath, String content, boolean isEdit) {
		CCSMAssert.isNotNull(content, "Content of an added or changed architecture must not be null");
		UniformPathChange previous = operationsByPath.get(uniformPath);
		ERepositoryChangeType changeType;
		if (previous == null) {
			changeType = isEdit ? ERepositoryChangeType.EDIT : ERepositoryChangeType.ADD;
		} else if (previous.getRepositoryChangeType() == ERepositoryChangeType.ADD) {
			// the path did not exist before the first upload
			changeType = ERepositoryChangeType.ADD;
		} else {
			// it existed before: edited, or deleted and added again
			changeType = ERepositoryChangeType.EDIT;
		}
		operationsByPath.put(uniformPath, new UniformPathChange(changeType, content));
	}

	/** Reports that an upload deleted the architecture at the given path. */
	public void reportDelete(UniformPath uniformPath) {
		UniformPathChange previous = operationsByPath.get(uniformPath);
		if (previous != null && previous.getRepositoryChangeType() == ERepositoryChangeType.ADD) {
			// added and deleted within the collapsed uploads: nothing changes
			operationsByPath.remove(uniformPath);
			return;
		}
		operationsByPath.put(uniformPath, new UniformPathChange(ERepositoryChangeType.DELETE, null));
	}

	/** Returns the collapsed change of each path. */
	public Map<UniformPath, UniformPathChange> getOperationsByPath() {
		return Collections.unmodifiableMap(operationsByPath);
	}

	/** The collapsed change of one path. */
	public static class UniformPathChange {

		/** Add, edit or delete. */
		private final ERepositoryChangeType repositoryChangeType;

		/** The new content; null for a delete. */
		private final String content;

		/** Constructor. */
		private UniformPathChange(ERepositoryChangeType repositoryChangeType, String content) {
			this.repositoryChangeType = repositoryChangeType;
			this.content = content;
		}

		/** Returns whether the path was added, edited or deleted. */
		public ERepositoryChangeType getRepositoryChangeType() {
			return repositoryChangeType;
		}

		/** Returns the new content; empty for a delete. */
		public Optional<String> getContent() {
			return Optional.ofNullable(content);
		}
	}
}
