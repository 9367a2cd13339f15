package com.melnevo.index.migration.blacklisttype;

import com.melnevo.core.migration.store.BranchBasedStoreBatchMigratorBase;
import com.melnevo.index.migration.UnmigratableIndexUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.SerializedEntitySerializer;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumLiteral;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * Migrates the finding blacklist infos of the finding blacklist staging index to storage system version 51, which
 * introduced the blacklist type (false positive or toleration): infos stored without a type get the type that
 * {@link FindingBlacklistInfo#ensureBlacklistTypeSet(FindingBlacklistInfo)} derives from their rationale.
 */
public class MigrateVersion51BlacklistInfos extends BranchBasedStoreBatchMigratorBase {

	/** Name of the field holding the type. */
	private static final String TYPE_FIELD = "type";

	/** Name of the field holding the rationale. */
	private static final String RATIONALE_FIELD = "rationale";

	/** Constructor. */
	public MigrateVersion51BlacklistInfos() {
		super(EStorageSystemVersion.STORAGE_SYSTEM_V51, true);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] migrateValue(byte[] originalKey, byte[] value) throws StorageException {
		if (!UnmigratableIndexUtils.usesClassWithSimpleName(value, FindingBlacklistInfo.class.getSimpleName())) {
			return value;
		}
		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(value);
			for (SerializedClass infoClass : findBlacklistInfoClasses(pool)) {
				addTypes(pool, infoClass);
			}
			return SerializedEntitySerializer.serializeToBytes(pool.getRootEntities());
		} catch (IOException e) {
			throw new StorageException("Cannot migrate index 'finding-blacklist-staging' to storage system version "
					+ getVersion() + ": " + e.getMessage(), e);
		}
	}

	/** Returns the class descriptors of finding blacklist infos in the pool. */
	private static List<SerializedClass> findBlacklistInfoClasses(SerializedEntityPool pool) {
		List<SerializedClass> result = new ArrayList<>();
		for (SerializedEntityBase entity : pool.getEntities()) {
			if (entity instanceof SerializedClass serializedClass && UnmigratableIndexUtils
					.hasSimpleName(serializedClass.getName(), FindingBlacklistInfo.class.getSimpleName())
					&& !serializedClass.getName().startsWith("[")) {
				result.add(serializedClass);
			}
		}
		return result;
	}

	/** Sets the type of all infos of the class that have none, adding the field to the class if needed. */
	private static void addTypes(SerializedEntityPool pool, SerializedClass infoClass) throws IOException {
		if (!infoClass.containsField(TYPE_FIELD)) {
			infoClass.addField(new SerializedObjectField(TYPE_FIELD,
					SerializedObjectField.createJvmNotationFromPlainClassName(EFindingBlacklistType.class.getName())));
		}
		SerializedClass typeClass = SerializedClass.createSimpleEnum(pool, EFindingBlacklistType.class.getName());
		for (SerializedObject info : SerializedEntityUtils.findInstancesOf(infoClass, pool)) {
			if (((Integer) info.getFieldValue(TYPE_FIELD)) != 0) {
				continue;
			}
			EFindingBlacklistType type = FindingBlacklistInfo
					.ensureBlacklistTypeSet(new FindingBlacklistInfo(null, 0, null, getRationale(pool, info), null))
					.getType();
			info.setFieldValue(TYPE_FIELD, SerializedEnumLiteral.createLiteral(pool, typeClass.getHandle(), type));
		}
	}

	/** Returns the rationale of the serialized info (null if it has none). */
	private static String getRationale(SerializedEntityPool pool, SerializedObject info) throws IOException {
		int handle = (Integer) info.getFieldValue(RATIONALE_FIELD);
		SerializedStringObject rationale = pool.getEntity(handle, SerializedStringObject.class);
		if (rationale == null) {
			return null;
		}
		return rationale.getValue();
	}
}
