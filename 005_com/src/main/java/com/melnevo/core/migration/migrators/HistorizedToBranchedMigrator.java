package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.PointwiseMigratingStore;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.branched.BranchedStoreUtils;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrator which migrates historized CQST stores to branched CQST layout with only a single branch (named
 * {@link #BRANCH_NAME}) and a linear commit history.
 */
public class HistorizedToBranchedMigrator implements IBatchStorageMigrator {

	/** Name of the newly created sigle branch that is generated for migrated historized stores. */
	private static final String BRANCH_NAME = "##ext-main-branch##";

	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V28;
	}

	@Override
	public void migrate(IStore input, IStore output) throws StorageException {
		// compression must be applied to store wrappers as opposed to the backend store, as the diff store needs to see
		// the timestamps and tombstones
		input = createCompressingStore(input);
		output = createCompressingStore(output);

		// The output is cleared so a rerun does not mix with earlier partial results.
		StorageUtils.clearStore(output);

		final ListMap<Long, byte[]> timestampsToKeys = new ListMap<>();

		// An empty prefix scans every key. Entries are gathered in memory first because commits
		// must be written in timestamp order, which the scan need not follow.
		input.scanKeys(new byte[0], new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// head keys can be ignored as all newest values are in their respective timelines
				if (HistorizingStoreBase.isHeadKey(key)) {
					return;
				}

				// keys too short to contain a timestamp are ignored
				if (key.length < Long.BYTES) {
					return;
				}

				long timestamp = HistorizingStoreBase.extractTimestampFromKey(key);
				timestampsToKeys.add(timestamp, key);
			}
		});

		byte[] parentCommitName = null;
		// Sorting timestamps ascending gives a linear chain; each commit names the previous one as
		// its parent, and the first has null.
		for (long timestamp : CollectionUtils.sort(timestampsToKeys.getKeys())) {
			byte[] commitName = BranchedStoreUtils.createCommitName(BRANCH_NAME, timestamp);
			PointwiseMigratingStore store = new PointwiseMigratingStore(
					new BranchCommitInsertingStore(output, commitName, parentCommitName),
					new TimestampToCommitDescriptorMigrator());
			parentCommitName = commitName;

			for (byte[] key : timestampsToKeys.getCollection(timestamp)) {
				byte[] valueToMigrate = input.get(key);
				byte[] migratedKey = HistorizingStoreBase.stripTimestampSuffix(key);

				// A tombstone in the history becomes a remove in that commit rather than a stored
				// value.
				if (HistorizingStoreBase.isDeletionValue(valueToMigrate)) {
					store.remove(migratedKey);
				} else {
					store.put(migratedKey, valueToMigrate);
				}
			}
		}
	}

	/** Creates an {@link IStore} which transparently applies compression. */
	protected IStore createCompressingStore(IStore input) {
		return new CompressingStore(input) {
			@Override
			protected byte[] applyTransformation(byte[] value) {
				return ByteArrayUtils.compress(value);
			}

			@Override
			protected byte[] reverseTransformation(byte[] value) {
				try {
					return ByteArrayUtils.decompress(value);
				} catch (IOException e) {
					// Values read here come from the same compressed layout, so a decompress
					// failure is treated as impossible and not handled.
					throw new AssertionError(e);
				}
			}
		};
	}

	/**
	 * Helper which migrates the timestamps of external analysis commit infos to commit descriptors.
	 */
	private static class TimestampToCommitDescriptorMigrator extends SerializedValueMigratorBase {

		/** Constructor. */
		public TimestampToCommitDescriptorMigrator() {
			super(/* compressed = */false);
		}

		@Override
		public EStorageSystemVersion getVersion() {
			// This migrator is not registered with BatchMigrators so the version must not be used
			return null;
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool) throws IOException {
			SerializedClass commitInfoClass = entityPool
					.findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");

			// no migration needed if no ExternalAnalysisCommitInfo instances exist
			if (commitInfoClass != null) {
				migrateCommitInfoClass(commitInfoClass, entityPool);
			}
		}

		/** Performs the actual migration */
		private static void migrateCommitInfoClass(SerializedClass commitInfoClass, SerializedEntityPool entityPool)
				throws IOException {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(commitInfoClass, entityPool)) {

				Long timestamp = (Long) entity.getFieldValue("timestamp");
				entity.setFieldValue("timestamp", createCommitDescriptor(timestamp, entityPool));
			}

			// we also migrate the base class here
			SerializedClass baseClass = entityPool.findClass("org.solmerio.engine.index.shared.TimestampedObjectBase");

			// we get rid of the superclass name by changing the class and removing the field
			baseClass.setName("org.solmerio.engine.index.shared.CommitAssociatedObjectBase");
			// The timestamp field is dropped and a commit field added in its place, matching the
			// per-instance values set above.
			baseClass.removeField("timestamp");

			baseClass.addField(new SerializedObjectField("commit", SerializedObjectField
					.createJvmNotationFromPlainClassName("org.solmerio.engine.index.shared.CommitDescriptor")));
		}

		/** Creates the commit descriptor referencing {@link #BRANCH_NAME} and the given timestamp. */
		private static int createCommitDescriptor(Long timestamp, SerializedEntityPool entityPool) throws IOException {
			int classHandle = getOrCreateCommitDescriptorClass(entityPool);

			SerializedObject commitDescriptor = new SerializedObject(classHandle,
					Arrays.asList(new SerializedClassValues(2)), entityPool);
			commitDescriptor.setFieldValue("branchName",
					new SerializedStringObject(BRANCH_NAME, entityPool).getHandle());
			commitDescriptor.setFieldValue("timestamp", timestamp);
			return commitDescriptor.getHandle();
		}

		/**
		 * Gets the {@link SerializedClass} object representing the CommitDescriptor class, creating the class
		 * instance if it does not exist in the pool
		 */
		private static int getOrCreateCommitDescriptorClass(SerializedEntityPool entityPool) {
			String name = "org.solmerio.engine.index.shared.CommitDescriptor";
			SerializedClass commitDescriptorClass = entityPool.findClass(name);
			if (commitDescriptorClass == null) {
				// The class is created only once per pool and reused afterwards, so all
				// descriptors share one handle.
				commitDescriptorClass = new SerializedClass(name, /* version ID might not be accurate */1,
						(byte) 0x02, entityPool);

				commitDescriptorClass.addField(new SerializedLongField("timestamp"));
				commitDescriptorClass.addField(new SerializedObjectField("branchName",
						SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
			}
			return commitDescriptorClass.getHandle();
		}
	}
}
