package com.melnevo.ide.intellij.servers.services;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.melnevo.ide.commons.notification.services.INotificationService;
import com.melnevo.ide.commons.servers.NamedServerDetails;
import com.melnevo.ide.commons.servers.services.IMelnevoServerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Loads and updates the list of currently configured Melnevo servers in the
 * plugin settings.
 */
public class IntellijMelnevoServerManager implements IMelnevoServerManager {

	/**
	 * The whole server list is stored as one serialized entry under this fixed service and user
	 * key, so changing either string loses previously saved servers.
	 */
	private static final CredentialAttributes MELNEVO_CREDENTIAL_ATTRIBUTES = new CredentialAttributes(
			"com.melnevo.ide.intellij.client.MelnevoServerManager", "melnevoServers");

	private final PasswordSafe passwordSafe;

	private final INotificationService notificationService;

	/** Creates the manager using the application's password safe. */
	@SuppressWarnings("unused")
	public IntellijMelnevoServerManager(INotificationService notificationService) {
		this(PasswordSafe.getInstance(), notificationService);
	}

	/** Creates the manager using the given password safe. */
	/* package */ IntellijMelnevoServerManager(PasswordSafe passwordSafe,
											  INotificationService notificationService) {
		this.passwordSafe = passwordSafe;
		this.notificationService = notificationService;
	}

	@Override
	public Collection<NamedServerDetails> getServers() {
		try {
			// A missing entry yields null, meaning nothing was ever saved, and is reported as an
			// empty list rather than an error.
			String serversXml = passwordSafe.getPassword(MELNEVO_CREDENTIAL_ATTRIBUTES);
			if (serversXml == null) {
				return Collections.emptyList();
			}
			return NamedServerDetails.deserialize(serversXml);
		} catch (IOException e) {
			notificationService.error("Could not load server list!", e);
			return Collections.emptyList();
		}
	}

	@Override
	public boolean setServers(Collection<NamedServerDetails> servers) {
		// Stores the server list in the password safe; returns false if it is only kept in memory
		passwordSafe.setPassword(MELNEVO_CREDENTIAL_ATTRIBUTES,
				NamedServerDetails.serialize(new ArrayList<>(servers)));
		// Returns false when the password safe keeps entries only in memory, so the list is
		// written but will not survive a restart.
		return !passwordSafe.isMemoryOnly();
	}
}
