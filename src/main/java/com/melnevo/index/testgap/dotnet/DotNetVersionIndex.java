package com.melnevo.index.testgap.dotnet;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Maps .NET program versions to its corresponding Git commit.
 */
@Index(name = DotNetVersionIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK })
public class DotNetVersionIndex extends SerializationBasedValueIndexBase<CommitDescriptor> implements IProjectIndex {

	public static final String INDEX_NAME = "dot-net-program-versions";

	public DotNetVersionIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given commit descriptor for the given version in the index unless
	 * a different one already exists (in which case a warning is logged and the
	 * existing one is kept).
	 * 
	 * @param version                    .NET program version string
	 * @param newCommitDescriptor        the corresponding Git commit(timestamp) for
	 *                                   the version
	 * @param logger                     for warnings in case of differing upload
	 *                                   timestamps
	 * @return the existing commit descriptor if present, otherwise the given one
	 */
	public CommitDescriptor setCommitForVersionUnlessItExists(String version, CommitDescriptor newCommitDescriptor,
			ILogger logger) throws StorageException {
		// The version string itself is the key, with no prefix.
		CommitDescriptor existingCommitDescriptor = getValue(version);
		// An equal descriptor falls through and is written again. Only a different existing
		// descriptor is kept instead of the new one.
		if (existingCommitDescriptor != null && !existingCommitDescriptor.equals(newCommitDescriptor)) {
			logger.warn("You uploaded new symbol files for an already existing version, but the timestamps for both "
					+ "uploads are different (was " + existingCommitDescriptor + ", is now " + newCommitDescriptor
					+ "). Using the timestamp from the first upload and merging the mappings from both uploads.");
			// The first upload's commit wins, so callers must use the returned descriptor rather
			// than the one they passed in.
			return existingCommitDescriptor;
		}
		setValue(version, newCommitDescriptor);
		return newCommitDescriptor;
	}

}
