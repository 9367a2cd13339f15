package com.melnevo.index.migration;

import java.io.IOException;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityParser;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;

/**
 * Helpers for storage migrators whose former stored form is not known to this version: they refuse the migration of
 * data they would have to rewrite, with a {@link StorageException} naming the version and the index (i.e. a backup
 * that old is refused), and let everything else pass.
 */
public final class UnmigratableIndexUtils {

	/** Utility class. */
	private UnmigratableIndexUtils() {
	}

	/** Returns the exception refusing the migration of the index to the version for the given reason. */
	public static StorageException createRefusal(EStorageSystemVersion version, String indexName, String reason) {
		return new StorageException("Cannot migrate index '" + indexName + "' to storage system version " + version
				+ ": " + reason + ". Data this old can only be migrated with the Melnevo release that introduced "
				+ version + "; please import the backup there and export it again.");
	}

	/**
	 * Returns whether the serialized value (a Java serialization stream) uses a class with the given simple name
	 * (e.g. "TestExecution" for any class {@code ...TestExecution} or {@code ...$TestExecution}).
	 */
	public static boolean usesClassWithSimpleName(byte[] value, String simpleName) throws StorageException {
		if (!SerializedEntityParser.isSerializedObjectStream(value)) {
			return false;
		}
		try {
			SerializedEntityPool pool = SerializedEntityParser.parse(value);
			for (SerializedEntityBase entity : pool.getEntities()) {
				if (entity instanceof SerializedClass serializedClass
						&& hasSimpleName(serializedClass.getName(), simpleName)) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Returns whether the (plain or array) class name has the given simple name. */
	public static boolean hasSimpleName(String className, String simpleName) {
		String plainName = className.replaceFirst("^\\[+L(.*);$", "$1");
		return plainName.equals(simpleName) || plainName.endsWith("." + simpleName)
				|| plainName.endsWith("$" + simpleName);
	}
}
