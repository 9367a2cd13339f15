// Stand-in for the IntelliJ Platform API (not served by Maven Central): only the members the plug-in uses.
package com.intellij.ide.passwordSafe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.intellij.credentialStore.CredentialAttributes;

/** Keeps passwords in memory only (the stand-in has no persistent store, and says so). */
public class PasswordSafe {

	private static final PasswordSafe INSTANCE = new PasswordSafe();

	private final Map<CredentialAttributes, String> passwords = new ConcurrentHashMap<>();

	/** The password safe. */
	public static PasswordSafe getInstance() {
		return INSTANCE;
	}

	/** The stored password, or null. */
	public String getPassword(CredentialAttributes attributes) {
		return passwords.get(attributes);
	}

	/** Stores the password; null removes it. */
	public void setPassword(CredentialAttributes attributes, String password) {
		if (password == null) {
			passwords.remove(attributes);
		} else {
			passwords.put(attributes, password);
		}
	}

	/** Whether passwords are kept in memory only: always, for the stand-in. */
	public boolean isMemoryOnly() {
		return true;
	}
}
