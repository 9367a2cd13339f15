package org.solmerio.engine.index.shared;

import com.google.common.base.Preconditions;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import org.eclipse.jgit.transport.CredentialItem;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.util.FS;

/**
 * A session factory that uses JSch
 */
class JschSshSessionFactory extends JschConfigSessionFactory {

	/** The URI used for the session */
	private final URIish uri;

	/** The credentials used for the session */
	private final GitUtils.MelnevoGitCredentialsProvider credentials;

	/** Constructor */
	JschSshSessionFactory(URIish uri, GitUtils.MelnevoGitCredentialsProvider credentials) {
		Preconditions.checkNotNull(uri);
		Preconditions.checkNotNull(credentials);
		this.uri = uri;
		this.credentials = credentials;
	}

	@Override
	protected void configure(OpenSshConfig.Host hc, Session session) {
		// Nothing to configure, everything is done when creating the JSch
	}

	@Override
	protected JSch createDefaultJSch(FS fs) throws JSchException {
		JSch jsch = super.createDefaultJSch(fs);
		// The password is used as the passphrase of the private key
		CredentialItem.Password password = new CredentialItem.Password();
		credentials.get(uri, password);
		jsch.addIdentity(uri.toASCIIString(), credentials.getSshPrivateKey().getBytes(), null, new String(password.getValue()).getBytes());
		return jsch;
	}
}
