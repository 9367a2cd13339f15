package com.melnevo.index.testgap.javascript;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Keeps track of the deployment timestamp for each version of an
 * {@link eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap}.
 */
@Index(name = JavaScriptSourceMapVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP,
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class JavaScriptSourceMapVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor>
		implements IProjectIndex {

	/** Name of the index for the discovery. */
	public static final String INDEX_NAME = "javascript-sourcemap-versions";

	/**
	 * {@link CommitDescriptor} is mapped to the given
	 * {@link eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap}'s
	 * app version in the index.
	 * <p>
	 * If a value already exists, the new one is used.
	 *
	 * @param appVersion               the version of the web app the source map
	 *                                 belongs to
	 * @param newCommitDescriptor      the new {@link CommitDescriptor}
	 * @param logger                   the {@link ILogger} for warnings
	 */
	public void insertVersionTimestamp(String appVersion, CommitDescriptor newCommitDescriptor, ILogger logger)
			throws StorageException {
		// Unlike the .NET version index, the latest upload wins here. A differing descriptor is
		// only logged, then overwritten.
		CommitDescriptor oldCommitDescriptor = getValue(appVersion);
		if (oldCommitDescriptor != null && !oldCommitDescriptor.equals(newCommitDescriptor)) {
			logger.warn("You uploaded new source maps for an already existing version, but the "
					+ "timestamps for both uploads are different (was " + oldCommitDescriptor.toString() + ", is now "
					+ newCommitDescriptor.toString() + "). Overwriting the version's timestamp with the latest value.");
		}
		// This write always happens, including when the value is unchanged.
		setValue(appVersion, newCommitDescriptor);
	}

	/** Constructor. */
	public JavaScriptSourceMapVersionIndex(IStore store) {
		super(store);
	}

}
