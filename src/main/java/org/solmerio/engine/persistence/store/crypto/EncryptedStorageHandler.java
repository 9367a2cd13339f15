package org.solmerio.engine.persistence.store.crypto;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Keys and encryption of the values of stores with the {@link EStorageOption#ENCRYPTED} option (and of encrypted
 * backups). Values are encrypted with AES in GCM mode, so that decrypting with a wrong key fails. New data is
 * encrypted with the primary key; data encrypted with an alternative key (e.g. a key used before) can still be
 * decrypted. The keys are set when the server starts.
 */
public final class EncryptedStorageHandler {

	/** The cipher transformation. */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/** Length of the initialization vector stored in front of each encrypted value (in bytes). */
	private static final int IV_LENGTH = 12;

	/** Length of the authentication tag (in bits). */
	private static final int TAG_LENGTH_BITS = 128;

	/** Length of the AES keys (in bits). */
	private static final int KEY_LENGTH_BITS = 128;

	/** Number of iterations of the key derivation. */
	private static final int KEY_DERIVATION_ITERATIONS = 65536;

	/** Salt of the key derivation, which has to be the same for all derivations of a key from the same secret. */
	private static final byte[] KEY_DERIVATION_SALT = StringUtils.stringToBytes("melnevo-storage-encryption");

	/** Source of the initialization vectors. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The key used for encrypting; {@code null} before it is set. */
	private static volatile @Nullable SecretKeySpec primaryKey;

	/** Further keys used for decrypting. */
	private static final List<SecretKeySpec> ALTERNATIVE_KEYS = new ArrayList<>();

	/** No instances. */
	private EncryptedStorageHandler() {
		// utility class
	}

	/** Derives the key from the given secret. */
	public static SecretKeySpec createKey(String secret) throws NoSuchAlgorithmException, InvalidKeySpecException {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		PBEKeySpec keySpec = new PBEKeySpec(secret.toCharArray(), KEY_DERIVATION_SALT, KEY_DERIVATION_ITERATIONS,
				KEY_LENGTH_BITS);
		return new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
	}

	/** Derives the key from the secret stored in the given file (surrounding white space is ignored). */
	public static SecretKeySpec createKey(File keyFile)
			throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		return createKey(FileSystemUtils.readFileUTF8(keyFile).trim());
	}

	/** Sets the key used for encrypting (and first tried for decrypting). */
	public static void setPrimaryKey(SecretKeySpec key) {
		primaryKey = key;
	}

	/**
	 * Returns the key used for encrypting.
	 *
	 * @throws IllegalStateException
	 *             if no key has been set.
	 */
	public static SecretKeySpec getPrimaryKey() {
		SecretKeySpec key = primaryKey;
		if (key == null) {
			throw new IllegalStateException("No primary encryption key has been set");
		}
		return key;
	}

	/** Adds a key that is tried when decrypting data that the primary key cannot decrypt. */
	public static synchronized void addAlternativeKey(SecretKeySpec key) {
		ALTERNATIVE_KEYS.add(key);
	}

	/** Returns all keys: the primary key (if set) followed by the alternative keys. */
	public static synchronized List<SecretKeySpec> getAllKeys() {
		List<SecretKeySpec> keys = new ArrayList<>();
		if (primaryKey != null) {
			keys.add(primaryKey);
		}
		keys.addAll(ALTERNATIVE_KEYS);
		return keys;
	}

	/** Returns whether the store with the given schema entry keeps its values encrypted. */
	public static boolean isEncrypted(@Nullable SchemaEntry schemaEntry) {
		return schemaEntry != null && schemaEntry.usesOption(EStorageOption.ENCRYPTED);
	}

	/** Encrypts the given data with the given key (a random initialization vector is stored in front). */
	public static byte[] encrypt(byte[] data, SecretKeySpec key) throws StorageException {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
		} catch (GeneralSecurityException e) {
			throw new StorageException("Encryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the given data encrypted with {@link #encrypt(byte[], SecretKeySpec)}.
	 *
	 * @throws StorageException
	 *             if the data was not encrypted with the given key.
	 */
	public static byte[] decrypt(byte[] data, SecretKeySpec key) throws StorageException {
		if (data.length < IV_LENGTH) {
			throw new StorageException("Data is too short to be encrypted data");
		}
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			throw new StorageException("Decryption failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Decrypts the given data with the first of all keys (see {@link #getAllKeys()}) it was encrypted with.
	 *
	 * @throws StorageException
	 *             if none of the keys can decrypt the data.
	 */
	public static byte[] decryptWithAnyKey(byte[] data) throws StorageException {
		StorageException lastException = new StorageException("No encryption key has been set");
		for (SecretKeySpec key : getAllKeys()) {
			try {
				return decrypt(data, key);
			} catch (StorageException e) {
				lastException = e;
			}
		}
		throw lastException;
	}
}
