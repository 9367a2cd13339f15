/*
 * Builds JGit SSH sessions on Apache MINA sshd that authenticate only by public key, taking the
 * private key and its passphrase from a credentials provider bound to one URI instead of from
 * files in the SSH directory. getDefaultKeys hands sshd a KeyAuthenticator, whose loadKeys parses
 * the key text held by the credentials and asks the provider for the passphrase of the stored URI
 * when the key needs one.
 */
package org.solmerio.engine.index.shared;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.common.session.SessionContext;
import org.apache.sshd.common.util.security.SecurityUtils;
import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.sshd.ServerKeyDatabase;
import org.eclipse.jgit.transport.sshd.SshdSessionFactory;

class ApacheMinaSshSessionFactory extends SshdSessionFactory {

	private final URIish uri;
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	ApacheMinaSshSessionFactory(URIish location, GitUtils.MelnevoGitCredentialsProvider credentials) {
		this.uri = location;
		this.credentials = credentials;
	}

	@Override
	protected File getSshConfig(File sshDir) {
		// Returning null tells the JGit session factory to read no SSH config file.
		return null;
	}

	@Override
	protected String getDefaultPreferredAuthentications() {
		// Limits the offered authentication methods to public key.
		return "publickey";
	}

	/** Returns the default server key database, which verifies server keys against the known hosts. */
	@Override
	protected ServerKeyDatabase getServerKeyDatabase(File homeDir, File sshDir) {
		return super.getServerKeyDatabase(homeDir, sshDir);
	}

	@Override
	protected Iterable<KeyPair> getDefaultKeys(File sshDir) {
		return new KeyAuthenticator();
	}

	/** Loads the key pair from the private key held by the credentials. */
	private class KeyAuthenticator implements KeyIdentityProvider, Iterable<KeyPair> {
		@Override
		public Iterator<KeyPair> iterator() {
			throw new UnsupportedOperationException(
					"The need to implement Iterable<KeyPair> is an left-over of JGit 2.0's API; iterator() has been replacyed by loadKeys(..)");
		}

		@Override
		public Iterable<KeyPair> loadKeys(SessionContext session) throws IOException, GeneralSecurityException {
			// The key text is turned into bytes with the platform default charset, and a null
			// resource key is passed.
			return SecurityUtils.loadKeyPairIdentities(session, null,
					new ByteArrayInputStream(credentials.getSshPrivateKey().getBytes()),
					new FilePasswordProvider() {
						@Override
						public String getPassword(SessionContext session, NamedResource resourceKey, int retryIndex) {
							// A fresh password item is filled by the provider for the stored URI,
							// and its characters become the passphrase.
							CredentialItem.Password password = new CredentialItem.Password();
							credentials.get(uri, password);
							return new String(password.getValue());
						}
					});
		}
	}
}
