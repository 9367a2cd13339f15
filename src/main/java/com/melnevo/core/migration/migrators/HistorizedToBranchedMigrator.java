/*
 * Copies historized external analysis data into a branched store, turning every stored timestamp
 * into one commit on a single fixed branch. migrate wraps both stores for compression and clears
 * the output. It then scans all input keys and groups the non-head, timestamped ones by their
 * timestamp. Timestamps are replayed in ascending order, each becoming a commit whose parent is
 * the previous one. Writes go through a PointwiseMigratingStore built with
 * TimestampToCommitDescriptorMigrator, and deletion markers turn into removals. The nested
 * migrator rewrites serialized ExternalAnalysisCommitInfo objects so that their long timestamp
 * becomes a CommitDescriptor object on the same branch name.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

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
import org.solmerio.lib.commons.factory.IFactory;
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
 * Migrates external analysis results from the historizing store to the branched store. Each timestamp becomes a
 * commit on a single generated branch.
 */
public class HistorizedToBranchedMigrator implements IBatchStorageMigrator {

	/** Branch name of generated branches. */
	private static final String BRANCH_NAME = "##ext-main-branch##";

	@Override
	public EStorageSystemVersion getVersion() {
		// Reports storage system version 28.
		return EStorageSystemVersion.STORAGE_SYSTEM_V28;
	}

	@Override
	public void migrate(IStore input, IStore output, IFactory<IStore, StorageException> tempStoreFactory)
			throws StorageException {
		// Both stores are wrapped before any access, so values read from input go through
		// decompression and values written to output go through compression.
		input = createCompressingStore(input);
		output = createCompressingStore(output);
		// Output is emptied first, so it holds only the commits built below even if it had content
		// before.
		StorageUtils.clearStore(output);

		// A ListMap keeps every key seen for a timestamp, in scan order, since many entries can
		// share one timestamp.
		ListMap<Long, byte[]> timestampsToKeys = new ListMap<>();
		// An empty prefix makes the scan visit every key in the input.
		input.scanKeys(new byte[0], new IKeyValueCallback() {
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// historized keys carry an 8-byte timestamp suffix
				if (!HistorizingStoreBase.isHeadKey(key) && key.length >= 8) {
					timestampsToKeys.add(HistorizingStoreBase.extractTimestampFromKey(key), key);
				}
			}
		});

		// Null for the first, oldest commit, which therefore gets no parent.
		byte[] parentCommitName = null;
		// Sorting is what links the commits in time order. Timestamps 300, 100 and 200 become
		// commit 100 with no parent, then 200 with parent 100, then 300 with parent 200.
		for (long timestamp : CollectionUtils.sort(timestampsToKeys.getKeys())) {
			byte[] commitName = BranchedStoreUtils.createCommitName(BRANCH_NAME, timestamp);
			// Built anew per timestamp, because the commit name and its parent change on every
			// iteration.
			PointwiseMigratingStore store = new PointwiseMigratingStore(
					new BranchCommitInsertingStore(output, commitName, parentCommitName),
					new TimestampToCommitDescriptorMigrator());
			// Updated only after the store is built, so this commit's parent stays the previous
			// one while the next iteration links to this one.
			parentCommitName = commitName;

			for (byte[] key : timestampsToKeys.getCollection(timestamp)) {
				byte[] valueToMigrate = input.get(key);
				// The timestamp suffix is dropped because the commit now identifies the point in
				// time.
				byte[] migratedKey = HistorizingStoreBase.stripTimestampSuffix(key);

				// Deletion markers become removals inside the commit rather than being copied as
				// values.
				if (HistorizingStoreBase.isDeletionValue(valueToMigrate)) {
					store.remove(migratedKey);
				} else {
					store.put(migratedKey, valueToMigrate);
				}
			}
		}
	}

	/** Wraps the given store in another store that compresses all written values. */
	protected IStore createCompressingStore(IStore input) {
		// An anonymous subclass supplies the compression, so subclasses of this migrator can
		// override createCompressingStore to change it.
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
					// A decompression failure is rethrown as an AssertionError, which is not a
					// StorageException and so stops the migration outright.
					throw new AssertionError(e);
				}
			}
		};
	}

	/**
	 * Migrates the old Java object identifying a point in time of an entry (i.e. a long) to the new
	 * CommitDescriptor instance.
	 */
	private static class TimestampToCommitDescriptorMigrator extends SerializedValueMigratorBase {

		public TimestampToCommitDescriptorMigrator() {
			super(false);
		}

		@Override
		public EStorageSystemVersion getVersion() {
			return null;
		}

		@Override
		protected void migrate(SerializedEntityPool entityPool) throws IOException {
			// A pool without this class is left unchanged.
			SerializedClass commitInfoClass = entityPool
					.findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");

			if (commitInfoClass != null) {
				migrateCommitInfoClass(commitInfoClass, entityPool);
			}
		}

		private static void migrateCommitInfoClass(SerializedClass commitInfoClass,
				SerializedEntityPool entityPool) throws IOException {
			for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(commitInfoClass, entityPool)) {
				// The old field holds a boxed Long and is overwritten with the handle of a new
				// CommitDescriptor object.
				Long timestamp = (Long) entity.getFieldValue("timestamp");
				entity.setFieldValue("timestamp", createCommitDescriptor(timestamp, entityPool));
			}

			// field has been renamed, so rename it here, too.
			SerializedClass baseClass = entityPool
					.findClass("org.solmerio.engine.index.shared.TimestampedObjectBase");
			// The base class's metadata is changed only after all instance values are set: it is
			// renamed, and its long timestamp field is replaced by a commit field typed
			// CommitDescriptor.
			baseClass.setName("org.solmerio.engine.index.shared.CommitAssociatedObjectBase");
			baseClass.removeField("timestamp");
			baseClass.addField(new SerializedObjectField("commit", SerializedObjectField
					.createJvmNotationFromPlainClassName("org.solmerio.engine.index.shared.CommitDescriptor")));
		}

		private static int createCommitDescriptor(Long timestamp, SerializedEntityPool entityPool)
				throws IOException {
			// The class is found or created first, because the new object needs its handle.
			int classHandle = getOrCreateCommitDescriptorClass(entityPool);

			SerializedObject commitDescriptor = new SerializedObject(classHandle,
					Arrays.asList(new SerializedClassValues(2)), entityPool);
			// The branch name is stored as a separate string object and referenced by its handle;
			// it is always the fixed branch name used for the commits.
			commitDescriptor.setFieldValue("branchName",
					new SerializedStringObject(BRANCH_NAME, entityPool).getHandle());
			commitDescriptor.setFieldValue("timestamp", timestamp);

			// The caller stores this handle in place of the timestamp.
			return commitDescriptor.getHandle();
		}

		private static int getOrCreateCommitDescriptorClass(SerializedEntityPool entityPool) {
			String name = "org.solmerio.engine.index.shared.CommitDescriptor";
			SerializedClass commitDescriptorClass = entityPool.findClass(name);

			// Created at most once per pool; later calls find it through findClass. It gets a long
			// timestamp field and a String branchName field.
			if (commitDescriptorClass == null) {
				// flag 2 marks the class as serializable
				commitDescriptorClass = new SerializedClass(name, 1, (byte) 2, entityPool);
				commitDescriptorClass.addField(new SerializedLongField("timestamp"));
				commitDescriptorClass.addField(
						new SerializedObjectField("branchName", SerializedObjectField.createJvmNotationFromPlainClassName(
								String.class.getName())));
			}
			return commitDescriptorClass.getHandle();
		}
	}
}
